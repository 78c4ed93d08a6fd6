/*
 * Pairs one detection solution with its image path and elapsed time as a Record.
 */
package com.talrobex.dorvizo.ai.score

import androidx.annotation.Keep

import com.talrobex.dorvizo.ai.model.DetectSolution

@Keep
data class DetectRecord(
    override val path: String,
    override var elapsed: Double,
    val solution: DetectSolution
) : Record()
