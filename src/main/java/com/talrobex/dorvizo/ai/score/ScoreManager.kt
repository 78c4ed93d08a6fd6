package com.talrobex.dorvizo.ai.score

import bench.base.BenchTask
import com.talrobex.dorvizo.ai.model.DetectSolution
import com.talrobex.dorvizo.ai.model.Detections
import com.talrobex.dorvizo.ai.model.SegmentSolution
import com.talrobex.dorvizo.ai.preload.ModelPreloader
import com.talrobex.framework.sp.SharePre
import dorvizo.BenchManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The older benchmark's results. Every model's result and the last snapshot are kept as JSON in the
 * shared prefs (SharePre), so the screens that run in processes of their own and the result pages
 * in the main process read and write the same data.
 */
object ScoreManager {
    private const val FILE = "older_bench"
    private const val KEY_RESNET = "resnet34"
    private const val KEY_INCEPTION = "inception_v3"
    private const val KEY_SSD = "ssd"
    private const val KEY_EVREREX = "evrerex"
    private const val KEY_SNAPSHOT = "snapshot"

    /** The folder of the model files of the older benchmark, under ai_data. */
    const val MODEL_DIR = "misc_models"

    /** The run in progress. */
    fun current(): Run = Run

    object Run {
        /** The folder of the model files, or null when the resources have none. */
        fun model(): String? = BenchTask.resolvePath(MODEL_DIR).takeIf { File(it).isDirectory }

        /** The sample images chosen for this run, or null when there are none. */
        fun samples(): List<String>? = ModelPreloader.selected().takeIf { it.isNotEmpty() }

        fun saveResnet(poly: Poly<ClassifyRecord>) = put(KEY_RESNET, classifyJson(poly))
        fun saveInception(poly: Poly<ClassifyRecord>) = put(KEY_INCEPTION, classifyJson(poly))
        fun saveSsd(poly: Poly<DetectRecord>) = put(KEY_SSD, detectJson(poly))
        fun updateSegmentPoly(poly: Poly<SegmentRecord>) = put(KEY_EVREREX, segmentJson(poly))

        /** Inception V3, the first model of a Snapshot. */
        fun primaryClassifyPoly(): Poly<ClassifyRecord>? = get(KEY_INCEPTION)?.let { classifyPoly(it) }

        /** ResNet34, the second model of a Snapshot. */
        fun secondaryClassifyPoly(): Poly<ClassifyRecord>? = get(KEY_RESNET)?.let { classifyPoly(it) }
        fun detectPoly(): Poly<DetectRecord>? = get(KEY_SSD)?.let { detectPoly(it) }
        fun segmentPoly(): Poly<SegmentRecord>? = get(KEY_EVREREX)?.let { segmentPoly(it) }

        /** Drops the results of this run. */
        fun reset() {
            listOf(KEY_RESNET, KEY_INCEPTION, KEY_SSD, KEY_EVREREX).forEach { put(it, "") }
        }
    }

    fun saveSnapshot(snapshot: Snapshot) {
        val json = JSONObject()
            .put("inceptionV3", classifyJson(snapshot.inceptionV3))
            .put("resnet34", classifyJson(snapshot.resnet34))
            .put("ssd", detectJson(snapshot.ssd))
            .put("evrerex", segmentJson(snapshot.evrerex))
        put(KEY_SNAPSHOT, json.toString())
    }

    /** The last finished run, or null before the first. */
    val snapshot: Snapshot?
        get() = get(KEY_SNAPSHOT)?.let {
            val json = JSONObject(it)
            Snapshot(
                classifyPoly(json.getJSONObject("inceptionV3").toString()),
                classifyPoly(json.getJSONObject("resnet34").toString()),
                detectPoly(json.getJSONObject("ssd").toString()),
                segmentPoly(json.getJSONObject("evrerex").toString())
            )
        }

    /** The last run's total, 0 before the first run. */
    val score: Double get() = snapshot?.score ?: 0.0

    /** Writes the last run's total to the score file other apps read. */
    val reporter = object : Reporter {
        override fun report() = BenchManager.writeScoreFile(score.toFloat())
    }

    interface Reporter {
        fun report()
    }

    private fun put(key: String, value: Any) = SharePre.putString(key, value.toString(), FILE)

    private fun get(key: String): String? = SharePre.getString(key, "", FILE).takeIf { it.isNotEmpty() }

    private fun <T> polyJson(poly: Poly<T>, record: (T) -> JSONObject): JSONObject = JSONObject()
        .put("name", poly.name)
        .put("records", JSONArray(poly.records.map(record)))
        .put("score", poly.score)
        .put("fps", poly.fps)
        .put("accuracy", poly.accuracy)
        .put("deviceName", poly.deviceName)
        .put("runTime", poly.runTime)

    private fun <T> poly(text: String, record: (JSONObject) -> T): Poly<T> {
        val json = JSONObject(text)
        val records = json.getJSONArray("records")
        return Poly(
            json.getString("name"),
            (0 until records.length()).map { record(records.getJSONObject(it)) },
            json.getDouble("score"),
            json.getDouble("fps"),
            json.getDouble("accuracy"),
            json.getString("deviceName"),
            json.getInt("runTime")
        )
    }

    private fun classifyJson(poly: Poly<ClassifyRecord>) = polyJson(poly) {
        JSONObject().put("path", it.path).put("solutions", JSONArray(it.solutions)).put("elapsed", it.elapsed)
            .put("accuracy", it.accuracy).put("standard", it.standard)
    }

    private fun classifyPoly(text: String) = poly(text) {
        val solutions = it.getJSONArray("solutions")
        ClassifyRecord(
            it.getString("path"), (0 until solutions.length()).map { i -> solutions.getString(i) },
            it.getDouble("elapsed"), it.getInt("accuracy"), it.getString("standard")
        )
    }

    private fun detectJson(poly: Poly<DetectRecord>) = polyJson(poly) { record ->
        JSONObject().put("path", record.path).put("elapsed", record.elapsed)
            .put("solutionElapsed", record.solution.elapsed)
            .put("detections", JSONArray(record.solution.detections.map {
                JSONObject().put("confident", it.confident.toDouble()).put("left", it.left.toDouble())
                    .put("top", it.top.toDouble()).put("right", it.right.toDouble())
                    .put("bottom", it.bottom.toDouble()).put("classId", it.classId).put("label", it.label)
            }))
    }

    private fun detectPoly(text: String) = poly(text) { record ->
        val detections = record.getJSONArray("detections")
        DetectRecord(
            record.getString("path"), record.getDouble("elapsed"),
            DetectSolution(record.getDouble("solutionElapsed"), (0 until detections.length()).map {
                val d = detections.getJSONObject(it)
                Detections(
                    d.getDouble("confident").toFloat(), d.getDouble("left").toFloat(),
                    d.getDouble("top").toFloat(), d.getDouble("right").toFloat(),
                    d.getDouble("bottom").toFloat(), d.getInt("classId"), d.getString("label")
                )
            })
        )
    }

    // The masks themselves are files (SegmentRecord.segmentsPath); only the timings are kept here.
    private fun segmentJson(poly: Poly<SegmentRecord>) = polyJson(poly) {
        JSONObject().put("path", it.path).put("elapsed", it.elapsed).put("solutionElapsed", it.solution.elapsed)
    }

    private fun segmentPoly(text: String) = poly(text) {
        SegmentRecord(it.getString("path"), it.getDouble("elapsed"), SegmentSolution(it.getDouble("solutionElapsed")))
    }
}
