/*
 * One detection with its confidence, box edges, class id and label.
 */
package com.talrobex.dorvizo.ai.model

import android.graphics.RectF
import androidx.annotation.Keep

/**
 * @param confident 置信度
 */
@Keep
data class Detections(
    val confident: Float,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val classId: Int,
    val label: String
) {//矩形框坐标
    /**
     * Starts empty and is not filled from the edge values; equals and copy ignore it.
     */
    val coordinates = RectF()
}
