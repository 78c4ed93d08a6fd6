package com.talrobex.dorvizo.ai.infer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.talrobex.dorvizo.ai.score.DetectRecord

object InferenceHelper {
    /** Width and height of an image file, read from its header. */
    fun getImageSize(path: String): Pair<Int, Int> {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        return Pair(options.outWidth, options.outHeight)
    }

    /**
     * A copy of the image with the record's detections drawn on it. Their coordinates are fractions
     * of the image's width and height, so any scaled copy of the image takes them.
     */
    fun drawDetections(bitmap: Bitmap, record: DetectRecord): Bitmap {
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        val box = Paint().apply {
            color = Color.CYAN
            style = Paint.Style.STROKE
            strokeWidth = maxOf(2f, result.width / 200f)
        }
        val text = Paint().apply {
            color = Color.CYAN
            textSize = maxOf(12f, result.width / 30f)
        }
        record.solution.detections.forEach {
            val left = it.left * result.width
            val top = it.top * result.height
            canvas.drawRect(left, top, it.right * result.width, it.bottom * result.height, box)
            canvas.drawText("${it.label} ${(it.confident * 100).toInt()}%", left, maxOf(top - 4f, text.textSize), text)
        }
        return result
    }
}
