package com.talrobex.dorvizo.ai.model

import bench.base.BenchTask
import java.io.File

/**
 * The sample images of the older benchmark: every file of ai_data/misc_image_set, by name. All four
 * networks run on the same samples.
 */
object ModelSamples {
    const val IMAGE_DIR = "misc_image_set"

    fun all(): List<String> {
        val dir = File(BenchTask.resolvePath(IMAGE_DIR))
        return dir.listFiles()?.filter { it.isFile }?.map { it.absolutePath }?.sorted() ?: emptyList()
    }
}
