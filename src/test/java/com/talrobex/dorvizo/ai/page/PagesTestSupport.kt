package com.talrobex.dorvizo.ai.page

import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import server.TestServer
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * Test helpers for the screens: the in-process stand-in server and waiting for answers that come
 * back on other threads.
 */
object PagesTestSupport {
    /** The tests' one stand-in server (server.TestServer). */
    val server: StubServer get() = TestServer.stub

    /**
     * Runs the main looper (and moves its clock on) until [done] holds; the answers of the server
     * arrive on other threads and are posted to the main looper.
     */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * Uploads one phone's scores to the stand-in server the way the app does at the end of a run,
     * as another phone would (model and chip name the phone).
     */
    fun uploadScores(model: String, chip: String, total: Number, modelScore: Int) {
        val models = JSONArray()
        for (name in listOf("super_resolution", "face_net", "bokeh", "classifier", "bert")) {
            models.put(
                JSONObject().put("model_name", name).put("score", modelScore).put("accuracy1", 31)
                    .put("accuracy2", 0.875).put("fps", 12).put("run_time", 1000).put("run_mode", 0)
            )
        }
        val params = JSONObject().put("total_score", total).put("completed_status", 1)
            .put("interrupt_steps", 0).put("resource_version", "1").put("models", models)
        serverCall("uploadScores", params, model, chip)
    }

    /** One API call to the stand-in server as the phone [model] with [chip] makes it; its "data". */
    fun serverCall(api: String, params: JSONObject, model: String, chip: String): JSONObject {
        val body = JSONObject().put("api", api).put("model", model).put("chip", chip)
            .put("brand", "test").put("params", params)
        val connection = URL(server.baseUrl() + "/intfAiV3/index?token=test").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val answer = JSONObject(connection.inputStream.bufferedReader().readText())
        check(answer.optInt("errno", -1) == 0) { "$api refused: $answer" }
        return answer.getJSONObject("data")
    }
}
