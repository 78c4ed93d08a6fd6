/*
 * Result of a detection pass: elapsed time and its detections.
 */
package com.talrobex.dorvizo.ai.model

import androidx.annotation.Keep

@Keep
data class DetectSolution(val elapsed: Double, val detections: List<Detections>)
