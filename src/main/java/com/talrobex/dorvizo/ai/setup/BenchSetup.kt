package com.talrobex.dorvizo.ai.setup

import bench.base.BenchTask
import com.talrobex.dorvizo.ai.score.ScoreManager
import java.io.File

/**
 * Starts a run of the older benchmark.
 */
object BenchSetup {
    const val SEGMENTS_DIR = "misc_segments_set"

    /** A new run: the results of the last run's models are dropped. */
    fun start() {
        ScoreManager.current().reset()
    }

    /** Off the main thread: the folder for the masks the segmentation writes. */
    fun prepare() {
        File(BenchTask.resolvePath(SEGMENTS_DIR)).mkdirs()
    }
}
