/*
 * Reads and writes SingleBenchResult as JSON with seven fixed keys, and is the adapter that Moshi
 * pairs with the class's @JsonClass annotation. fromJson reads the keys into nullable locals,
 * requires modelName, builds the object from it and copies each remaining value that was present.
 * toJson writes all seven keys in a fixed order. weight and the derived text getters are neither
 * read nor written, and score is carried as stored rather than recalculated.
 */
package com.talrobex.dorvizo.ai.page.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ClassName : SingleBenchResultJsonAdapter
 *
 *  注意 如果你修改了 SingleBenchResult 的内容 这里需要根据Json对比修改！！！！！
 */
class SingleBenchResultJsonAdapter(moshi: Moshi) : JsonAdapter<SingleBenchResult>() {
    /**
     * The position of each name is the index that selectName returns, so the when branches in
     * fromJson must follow this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "modelName",
        "fps",
        "p1",
        "p2",
        "runMode",
        "runTime",
        "score"
    )
    /**
     * The third argument is only the property name Moshi reports in its errors, and one float
     * adapter serves all five float fields.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "modelName")
    private val floatAdapter: JsonAdapter<Float> =
        moshi.adapter(Float::class.java, emptySet(), "fps")
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "runMode")

    override fun fromJson(reader: JsonReader): SingleBenchResult {
        // Starting at null tells an absent key apart from a value that was read, so absent fields
        // keep the class defaults.
        var modelName: String? = null
        var fps: Float? = null
        var p1: Float? = null
        var p2: Float? = null
        var runMode: Int? = null
        var runTime: Float? = null
        var score: Float? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key is read again, and its last value wins.
            when (reader.selectName(options)) {
                0 -> {
                    modelName = stringAdapter.fromJson(reader)
                    if (modelName == null) {
                        throw Util.unexpectedNull("modelName", "modelName", reader)
                    }
                }
                1 -> {
                    fps = floatAdapter.fromJson(reader)
                    if (fps == null) {
                        throw Util.unexpectedNull("fps", "fps", reader)
                    }
                }
                2 -> {
                    p1 = floatAdapter.fromJson(reader)
                    if (p1 == null) {
                        throw Util.unexpectedNull("p1", "p1", reader)
                    }
                }
                3 -> {
                    p2 = floatAdapter.fromJson(reader)
                    if (p2 == null) {
                        throw Util.unexpectedNull("p2", "p2", reader)
                    }
                }
                4 -> {
                    runMode = intAdapter.fromJson(reader)
                    if (runMode == null) {
                        throw Util.unexpectedNull("runMode", "runMode", reader)
                    }
                }
                5 -> {
                    runTime = floatAdapter.fromJson(reader)
                    if (runTime == null) {
                        throw Util.unexpectedNull("runTime", "runTime", reader)
                    }
                }
                6 -> {
                    score = floatAdapter.fromJson(reader)
                    if (score == null) {
                        throw Util.unexpectedNull("score", "score", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are skipped together with their values, so extra JSON fields do
                    // not fail parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // modelName is the only required key, and a missing one throws missingProperty after the
        // whole object has been consumed.
        return SingleBenchResult(
            modelName = modelName ?: throw Util.missingProperty("modelName", "modelName", reader)
        ).also { singleBenchResult ->
            singleBenchResult.fps = fps ?: singleBenchResult.fps
            // For each optional field, a missing key leaves the default of 0, because the object's
            // own value is assigned back.
            singleBenchResult.p1 = p1 ?: singleBenchResult.p1
            singleBenchResult.p2 = p2 ?: singleBenchResult.p2
            singleBenchResult.runMode = runMode ?: singleBenchResult.runMode
            // This assignment always runs, so the runTime setter logs once on every parse.
            singleBenchResult.runTime = runTime ?: singleBenchResult.runTime
            singleBenchResult.score = score ?: singleBenchResult.score
        }
    }

    /**
     * A null value is rejected here instead of written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value: SingleBenchResult?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as options, and values come straight from the fields
        // with no call to calculateScore.
        writer.beginObject()
        writer.name("modelName")
        stringAdapter.toJson(writer, value.modelName)
        writer.name("fps")
        floatAdapter.toJson(writer, value.fps)
        writer.name("p1")
        floatAdapter.toJson(writer, value.p1)
        writer.name("p2")
        floatAdapter.toJson(writer, value.p2)
        writer.name("runMode")
        intAdapter.toJson(writer, value.runMode)
        writer.name("runTime")
        floatAdapter.toJson(writer, value.runTime)
        writer.name("score")
        floatAdapter.toJson(writer, value.score)
        writer.endObject()
    }

    /**
     * Gives a fixed name for debugging output and takes no field values.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "SingleBenchResult" + ')'
    }
}
