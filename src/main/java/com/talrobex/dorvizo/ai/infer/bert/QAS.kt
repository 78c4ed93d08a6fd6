/*
 * One question with its id and accepted answer strings, all required.
 */
package com.talrobex.dorvizo.ai.infer.bert

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class QAS constructor(
    val answers: List<String>,
    val question: String,
    val id: String
) {
}
