/*
 * Holds one classification result for an image path, including its timing.
 */
package com.talrobex.dorvizo.ai.score

import androidx.annotation.Keep

@Keep
data class ClassifyRecord(
    override val path: String,
    val solutions: List<String>,
    override var elapsed: Double,
    val accuracy: Int,
    val standard: String
) : Record() {
    /**
     * Each solution becomes "[ s ] " with a trailing space, and an empty list gives an empty
     * string.
     */
    fun format(): String {
        val stringBuilder = StringBuilder()
        solutions.forEach {
            stringBuilder.append("[ $it ] ")
        }
        return stringBuilder.toString()
    }
}
