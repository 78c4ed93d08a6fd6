/*
 * Groups a list of records with their aggregate score, fps, accuracy, device name and run time.
 */
package com.talrobex.dorvizo.ai.score

import androidx.annotation.Keep

@Keep
data class Poly<T>(
    val name: String,
    val records: List<T>,
    val score: Double,
    val fps: Double,
    val accuracy: Double,
    val deviceName: String,
    val runTime: Int
)
