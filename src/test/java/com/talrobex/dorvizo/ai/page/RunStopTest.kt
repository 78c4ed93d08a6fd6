package com.talrobex.dorvizo.ai.page

import android.view.View
import app.device.FileUtil
import app.device.PrivacyUtil
import bench.base.BenchTask
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.R
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import server.TestServer
import stubserver.ResourceZips
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** A run stopped early from its stop dialog ends and uploads what was run. */
@RunWith(RobolectricTestRunner::class)
class RunStopTest {
    @Before
    fun consent() {
        PrivacyUtil.acceptAiPrivacy()
    }

    @Test
    fun stoppingARunEndsItAndUploadsWhatWasRun() {
        val server = TestServer.stub
        val zip = File(App.instance.cacheDir, "resource.zip").apply { writeBytes(ResourceZips().make("normal_101_v1")) }
        assertTrue(FileUtil.unzip(zip, File(BenchTask.resolvePath(""))))

        val screen = Robolectric.buildActivity(FaceNetActivity::class.java).setup().get()
        screen.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btn_left).performClick()
        PagesTestSupport.waitUntil(60_000) { screen.isFinishing }

        PagesTestSupport.waitUntil { server.statisticsEvents().any { it["action"] == "end_eval" } }
        // the interrupted run was uploaded: this phone is on the server's rank list
        PagesTestSupport.waitUntil { rankListNames(server.baseUrl()).contains(android.os.Build.MODEL) }
    }

    private fun rankListNames(base: String): String {
        val body = JSONObject().put("api", "getRankList").put("model", "asker").put("chip", "")
            .put("params", JSONObject().put("chip", "").put("myScore", 0).put("rankType", 1))
        val connection = URL("$base/intfAiV3/index?token=test").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return connection.inputStream.bufferedReader().readText()
    }
}
