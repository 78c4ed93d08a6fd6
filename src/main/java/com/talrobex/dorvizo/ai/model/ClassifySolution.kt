/*
 * Result of a classification: elapsed time and its solution strings.
 */
package com.talrobex.dorvizo.ai.model

import androidx.annotation.Keep

@Keep
data class ClassifySolution(val elapsed: Double, val solution: List<String>)
