/*
 * Segmentation result: elapsed time and an optional list that can be replaced later.
 */
package com.talrobex.dorvizo.ai.model

import androidx.annotation.Keep

@Keep
data class SegmentSolution(val elapsed: Double, var bitmaps: List<Int>? = null)
