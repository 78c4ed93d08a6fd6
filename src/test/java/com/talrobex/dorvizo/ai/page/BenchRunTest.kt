package com.talrobex.dorvizo.ai.page

import android.animation.AnimatorSet
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.device.PrivacyUtil
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.RunTestSupport.nextStarted
import com.talrobex.dorvizo.ai.page.RunTestSupport.rankedScore
import com.talrobex.dorvizo.ai.page.RunTestSupport.runMainUntil
import com.talrobex.dorvizo.ai.page.RunTestSupport.runMainUntilTrue
import dorvizo.BenchManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.util.ReflectionHelpers
import server.TestServer
import java.time.Duration
import kotlin.math.roundToLong
import kotlinx.coroutines.job

/**
 * The run screens: the stop dialog ending a benchmark run early, a screen destroyed as its run
 * ends and the classifier's slides (the whole run from the launcher is StartTour).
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

    @Test
    fun aScreenDestroyedAsItsRunEndsDoesNotFailTheRun() {
        BenchManager.reset()
        val controller = Robolectric.buildActivity(BertActivity::class.java).setup()
        val activity = controller.get()
        val task = BenchManager.getTask("task_bert")
        task.result.runTime = -1f
        runMainUntilTrue { task.progressLiveData.hasObservers() }
        // the run is stopped and ends; the system destroys the screen (as on rotation) before
        // the main thread hears of that end
        task.stop()
        val end = System.currentTimeMillis() + 60_000
        while (task.result.runTime == -1f) {
            check(System.currentTimeMillis() < end) { "the run did not end" }
            Thread.sleep(20)
        }
        controller.pause().stop().destroy()
        runMainUntilTrue { activity.lifecycleScope.coroutineContext.job.children.none() }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun eachImageSlidesWithItsOwnAnimatorsOnly() {
        BenchManager.reset()
        val controller = Robolectric.buildActivity(ClassifierActivity::class.java).setup()
        val activity = controller.get()
        val left = activity.findViewById<TextView>(R.id.tvNumberOfClassifiedObjects)
        // every image has slid to its class, and the screen closes
        runMainUntilTrue { activity.isFinishing && left.text.toString() == activity.getString(R.string.object_to_be_classified, 0) }
        assertEquals(2, ReflectionHelpers.getField<AnimatorSet>(activity, "animatorSet").childAnimations.size)
        BenchManager.getTask("task_classifier").stop()
        controller.pause().stop().destroy()
    }
}
