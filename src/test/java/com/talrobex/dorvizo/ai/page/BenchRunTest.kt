package com.talrobex.dorvizo.ai.page

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import app.device.PrivacyUtil
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.RunTestSupport.nextStarted
import com.talrobex.dorvizo.ai.page.RunTestSupport.rankedScore
import com.talrobex.dorvizo.ai.page.RunTestSupport.runMainUntil
import com.talrobex.dorvizo.ai.page.RunTestSupport.runMainUntilTrue
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import dorvizo.BenchManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import prefs.PrefsStore
import server.TestServer
import java.time.Duration
import kotlin.math.roundToLong

/**
 * The benchmark run on this host's engine (TensorFlow Lite): the guide and task screens in order,
 * ending on the result page, and the stop dialog ending a run early.
 */
@RunWith(RobolectricTestRunner::class)
class BenchRunTest {
    @Before
    fun setUp() {
        TestServer.stub
        PrivacyUtil.acceptAiPrivacy()
        RunResources.tasksForThisDataFolder()
        RunResources.clear()
        RunResources.unpack()
    }

    @Test
    fun runsTheFiveStepsAndEndsOnTheResultPageWithTheScoreSavedAndUploaded() {
        val phone = "PagesB Run Phone"
        ShadowBuild.setModel(phone)
        BenchManager.reset()
        var intent = Intent(App.instance, GuideBenchActivity::class.java).putExtra("task_name", "task_super_resolution")
        val screens = mutableListOf<String>()
        while (intent.component!!.className != EvaluationResultActivity::class.java.name) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            screens += cls.simpleName + (intent.getStringExtra("task_name")?.let { "($it)" } ?: "")
            val controller = Robolectric.buildActivity(cls, intent).setup()
            intent = runMainUntil(stepMs = 200, timeoutMs = 180_000) { nextStarted() }
            assertTrue(controller.get().isFinishing)
            controller.pause().stop().destroy()
        }

        assertEquals(
            listOf(
                "GuideBenchActivity(task_super_resolution)", "SuperResolutionActivity",
                "GuideBenchActivity(task_face_net)", "FaceNetActivity",
                "GuideBenchActivity(task_bokeh)", "BokehActivity",
                "GuideBenchActivity(task_classifier)", "ClassifierActivity",
                "GuideBenchActivity(task_bert)", "BertActivity",
            ),
            screens
        )
        // saved: five scored results in the preferences, the total is their geometric mean
        val saved = BenchManager.getLastBenchResults()
        assertEquals(
            listOf(SingleBenchResult.NAME_SUPER_RESOLUTION, SingleBenchResult.NAME_FACE_NET, SingleBenchResult.NAME_BOKEH,
                SingleBenchResult.NAME_CLASSIFIER, SingleBenchResult.NAME_BERT),
            saved.map { it.modelName }
        )
        saved.forEach { assertTrue("${it.modelName} ${it.score}", it.score > 0f) }
        assertTrue(PrefsStore.getString("key_bench_result", "", "ai_bench")!!.contains("\"bert\""))
        val total = BenchManager.computeAverageScore()
        assertTrue(total > 0f)
        // uploaded: the server ranks this phone with that total
        assertEquals(total.toDouble().roundToLong(), runMainUntil { rankedScore(phone) })
    }

    @Test
    fun theStopDialogEndsTheRunEarlyAndUploads() {
        val phone = "PagesB Stop Phone"
        ShadowBuild.setModel(phone)
        BenchManager.reset()
        // super resolution is done; the run is stopped during face recognition
        val superResolution = RunTestSupport.results()[0]
        BenchManager.addResult(superResolution)
        // stopped right after the screen opens, while the task is still at its first pictures
        val controller = Robolectric.buildActivity(FaceNetActivity::class.java).create()
        val activity = controller.get()
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.btn_left).performClick()

        runMainUntilTrue { activity.isFinishing }
        assertTrue(!dialog.isShowing)
        // the run ends here: no next step follows
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }
        assertNull(nextStarted())
        // uploaded with what was done so far
        assertEquals(superResolution.score.toDouble().roundToLong(), runMainUntil { rankedScore(phone) })
        runMainUntilTrue {
            TestServer.stub.statisticsEvents().any { it["action"] == "end_eval" && it.containsValue(phone) }
        }
        controller.destroy()
    }
}
