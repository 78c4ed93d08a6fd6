/*
 * Converts QAS to and from JSON with Moshi's streaming API. The constructor resolves one
 * list-of-strings adapter and one String adapter. That String adapter serves both question and id,
 * and fromJson and toJson share all of them.
 */
package com.talrobex.dorvizo.ai.infer.bert

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class QASJsonAdapter : JsonAdapter<QAS> {

    constructor(moshi: Moshi) {
        this.options = JsonReader.Options.of("answers", "question", "id")

        this.answersAdapter = moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "answers")

        // The same adapter is reused for id, so there is no separate adapter for that field.
        this.stringAdapter = moshi.adapter(String::class.java,
            emptySet(), "question")

    }

    private val options: JsonReader.Options

    private val answersAdapter: JsonAdapter<List<String>>

    private val stringAdapter: JsonAdapter<String>

    override fun toString(): String {
        // The capacity is the exact length: 21 characters for "GeneratedJsonAdapter(", 3 for "QAS"
        // and 1 for ")", so 25.
        return buildString(25) {
            append("GeneratedJsonAdapter(").append("QAS").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): QAS {
        reader.beginObject()

        var answers: List<String>? = null
        var question: String? = null
        var id: String? = null
        while (reader.hasNext()) {
            // The indexes follow the order in options: 0 is answers, 1 is question and 2 is id.
            // Any other key gives -1 and is skipped with its value, whatever its type.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit null fails here, while an empty list [] is accepted as is.
                    answers = answersAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "answers", "answers", reader)
                }
                1 -> {
                    question = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "question", "question", reader)
                }
                2 -> {
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "id", "id", reader)
                }
            }
        }
        reader.endObject()
        // Each field still null after the loop was absent from the object, so
        // {"answers":[],"id":"1"} fails on "question".
        return QAS(
            answers = answers ?: throw Util.missingProperty("answers", "answers", reader),
            question = question ?: throw Util.missingProperty("question", "question", reader),
            id = id ?: throw Util.missingProperty("id", "id", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: QAS?) {
        // Null is rejected rather than written; wrap the adapter with nullSafe() to allow it.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the order answers, question, id, whatever order they were read in.
        writer.beginObject()
        writer.name("answers")
        answersAdapter.toJson(writer, value_.answers)
        writer.name("question")
        stringAdapter.toJson(writer, value_.question)
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.endObject()
    }
}
