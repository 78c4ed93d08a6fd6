/*
 * Holds a segmentation result and can save its pixels as a JPEG under a parallel segments folder.
 * syncSegments must run while solution.bitmaps is still set, and that list must hold inputSize ×
 * inputSize ARGB ints; after one call, a second call throws on the null assertion.
 */
package com.talrobex.dorvizo.ai.score

import android.graphics.Bitmap
import androidx.annotation.Keep

import com.talrobex.dorvizo.ai.model.AiModel
import com.talrobex.dorvizo.ai.model.SegmentSolution

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

@Keep
data class SegmentRecord(
    override val path: String,
    override var elapsed: Double,
    val solution: SegmentSolution
) : Record() {

    /**
     * Every "/misc_image_set/" in the path is replaced by "/misc_segments_set/", and a path
     * without it is kept as it is.
     */
    val segmentsPath: String = path.replace("/misc_image_set/".toRegex(), "/misc_segments_set/")

    /** Writes the segmentation pixels as a JPEG to [segmentsPath] and then releases them. */
    @Throws(FileNotFoundException::class)
    fun syncSegments(model: AiModel) {
        val bmp = Bitmap.createBitmap(
            model.inputSize(),
            model.inputSize(),
            Bitmap.Config.ARGB_8888
        )
        bmp.setPixels(solution.bitmaps!!.toIntArray(), 0, model.inputSize(), 0, 0, model.inputSize(), model.inputSize())
        val file = File(segmentsPath)
        // Deletes any old output, or creates missing parent directories, before the stream opens.
        when {
            file.exists() -> file.delete()
            file.parentFile.exists() -> {
            }
            else -> file.parentFile.mkdirs()
        }
        BufferedOutputStream(FileOutputStream(segmentsPath)).use { out ->
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.flush()
        }
        // Frees the pixel list once the JPEG is written.
        solution.bitmaps = null
    }
}
