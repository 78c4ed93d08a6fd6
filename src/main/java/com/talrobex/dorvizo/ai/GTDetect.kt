/*
 * Keeps per-image box data and maps each stored box into a RectF.
 */
package com.talrobex.dorvizo.ai

import android.graphics.RectF
import androidx.annotation.Keep

@Keep
class GTDetect(
    val difficults: IntArray,
    /**
     * 顺序为上左下右
     */
    val bboxs: Array<FloatArray>,
    val class_names: Array<String>,
    val size: IntArray
) {
    var classIds: IntArray = intArrayOf()

    /**
     * 转换为rectF，我们的rectF是左上右下
     */
    fun getBboxRectFs(): List<RectF> {
        return bboxs.map {
            // Swaps each pair of values, so [1,2,3,4] becomes RectF(2,1,4,3).
            RectF(it[1], it[0], it[3], it[2])
        }
    }
}
