/*
 * Converts BertQAData to and from JSON by hand with Moshi's streaming reader and writer. The
 * constructor builds the name options and the child adapters once, and fromJson and toJson reuse
 * them for every object. Both fields are required in both directions.
 */
package com.talrobex.dorvizo.ai.infer.bert

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class BertQADataJsonAdapter : JsonAdapter<BertQAData> {

    constructor(moshi: Moshi) {
        this.options = JsonReader.Options.of("context", "qas")

        this.stringAdapter = moshi.adapter(String::class.java,
            emptySet(), "context")

        this.listAdapter = moshi.adapter(
            Types.newParameterizedType(List::class.java, QAS::class.java),
            emptySet(), "qas")

    }

    private val options: JsonReader.Options

    private val stringAdapter: JsonAdapter<String>

    private val listAdapter: JsonAdapter<List<QAS>>

    override fun toString(): String {
        // The capacity is the exact length: 21 characters for "GeneratedJsonAdapter(", 10 for
        // "BertQAData" and 1 for ")", so 32.
        return buildString(32) {
            append("GeneratedJsonAdapter(").append("BertQAData").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): BertQAData {
        reader.beginObject()

        var context: String? = null
        var qas: List<QAS>? = null
        while (reader.hasNext()) {
            // selectName returns the index of the name in options, or -1 for any other key; for
            // {"context":"c","qas":[],"x":1} the "x" entry is skipped.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null fails at once; if a key repeats, the last value wins.
                    context = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "context", "context", reader)
                }
                1 -> {
                    qas = listAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "qas", "qas", reader)
                }
            }
        }
        reader.endObject()
        // A key that never appeared is reported here, for example {"qas":[]} fails on "context".
        return BertQAData(
            context = context ?: throw Util.missingProperty("context", "context", reader),
            qas = qas ?: throw Util.missingProperty("qas", "qas", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: BertQAData?) {
        // Null is rejected rather than written as JSON null; callers that need null use
        // nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("context")
        stringAdapter.toJson(writer, value_.context)
        writer.name("qas")
        listAdapter.toJson(writer, value_.qas)
        writer.endObject()
    }
}
