/*
 * Holds one passage and its questions, read and written by BertQADataJsonAdapter.
 */
package com.talrobex.dorvizo.ai.infer.bert

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class BertQAData constructor(
    val context: String,
    val qas: List<QAS>
) {
}
