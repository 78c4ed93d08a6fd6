package com.talrobex.dorvizo.ai.page

import android.net.ConnectivityManager
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.device.PrivacyUtil
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.RunTestSupport.nextStarted
import com.talrobex.dorvizo.ai.page.RunTestSupport.runMainUntil
import app.download.DownloadState
import dorvizo.BenchManager
import download.Downloader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.job

/**
 * The resource check and download screen against the stand-in server: ask for the resource URL,
 * download the zip, unpack and verify it, then open the first step of the run.
 */
@RunWith(RobolectricTestRunner::class)
class CheckingActivityTest {
    @Before
    fun setUp() {
        TestServer.stub
        PrivacyUtil.acceptAiPrivacy()
        RunResources.tasksForThisDataFolder()
    }

    @Test
    fun downloadsUnpacksAndVerifiesTheResourceThenStartsTheRun() {
        RunResources.clear()
        assertFalse(BenchManager.verifyAllTasks())
        val zips = ResourceZips()
        val asked = Collections.synchronizedList(mutableListOf<String>())
        TestServer.stub.setResourceMaker { name -> asked.add(name); zips.make(name) }
        RunTestSupport.useNetwork(ConnectivityManager.TYPE_WIFI)

        val activity = Robolectric.buildActivity(CheckingActivity::class.java).setup().get()
        // at the default screen size the ring, the download status and the hint show apart from the button
        RunTestSupport.assertLaidOutApart(activity.window.decorView, R.id.ll_top_title, R.id.iv_center_outer,
            R.id.tvDownloadDesc, R.id.downloadProcessView, R.id.tvPrepareResourceDescription, R.id.bench)
        // the screen first wipes the unverified data directory on a worker thread: wait for it to end
        RunTestSupport.runMainUntilTrue { activity.lifecycleScope.coroutineContext.job.children.none() }
        activity.findViewById<TextView>(R.id.bench).performClick()

        val next = runMainUntil { nextStarted() }
        assertEquals(GuideBenchActivity::class.java.name, next.component!!.className)
        assertEquals("task_super_resolution", next.getStringExtra("task_name"))
        assertTrue(activity.isFinishing)
        assertEquals(listOf(BenchManager.deviceTypeName), asked.toList())
        assertEquals("100%", activity.findViewById<TextView>(R.id.tvProcess).text.toString())
        // unpacked where the tasks look, archive gone, every task complete
        assertTrue(BenchManager.verifyAllTasks())
        assertFalse(File(RunResources.root, "resource.zip").exists())
        assertEquals(100, File(RunResources.root, "sr_image_set").list()!!.size)
    }

    @Test
    fun aDownloadUnderWayIsNotStartedAgainAndEndsWithTheScreen() {
        RunResources.clear()
        val asked = CompletableFuture<Unit>()
        val answer = CompletableFuture<Unit>()
        TestServer.stub.setResourceMaker { name -> asked.complete(Unit); answer.join(); ResourceZips().make(name) }
        RunTestSupport.useNetwork(ConnectivityManager.TYPE_WIFI)
        try {
            val controller = Robolectric.buildActivity(CheckingActivity::class.java).setup()
            val activity = controller.get()
            val job = activity.lifecycleScope.coroutineContext.job
            RunTestSupport.runMainUntilTrue { job.children.none() }
            activity.findViewById<TextView>(R.id.bench).performClick()
            RunTestSupport.runMainUntilTrue { asked.isDone && activity.status == DownloadState.Downloading }
            val end = CompletableFuture<Throwable?>()
            activity.downloadTask!!.addListener(object : Downloader.DownloadListener {
                override fun onStart() {}
                override fun onProgress(progress: Float) {}
                override fun onDone() { end.complete(null) }
                override fun onError(e: Throwable) { end.complete(e) }
            })

            // the check runs again (as after the permission answer) while the zip downloads
            activity.onRequestPermissionsResult(0, arrayOf(), intArrayOf())
            assertEquals(DownloadState.Downloading, activity.status)
            RunTestSupport.runMainUntilTrue { job.children.count() == 1 }
            assertEquals(activity.getString(R.string.ai_stop_bench), activity.findViewById<TextView>(R.id.bench).text.toString())

            // destroyed without the quit dialog: the download stops, nothing is unpacked
            controller.pause().stop().destroy()
            answer.complete(Unit)
            assertTrue(end.get(30, TimeUnit.SECONDS) is Downloader.DownloadAbortedException)
        } finally {
            answer.complete(Unit)
        }
    }

    @Test
    fun aRetryOnMobileDataAfterAFailedStartAsksFirst() {
        RunResources.clear()
        RunTestSupport.useNetwork(null)
        val activity = Robolectric.buildActivity(CheckingActivity::class.java).setup().get()
        RunTestSupport.runMainUntilTrue { activity.lifecycleScope.coroutineContext.job.children.none() }
        // No network: the resource URL is fetched, but the download does not start.
        activity.findViewById<TextView>(R.id.bench).performClick()
        RunTestSupport.runMainUntilTrue { activity.status == DownloadState.Failed }

        // On mobile data the second tap asks before it downloads.
        RunTestSupport.useNetwork(ConnectivityManager.TYPE_MOBILE)
        activity.findViewById<TextView>(R.id.bench).performClick()
        val dialog = runMainUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals(activity.getString(R.string.dialog_tip), dialog.findViewById<TextView>(R.id.tvDialogMessage).text.toString())
        // shown from the main thread: its window is really there
        assertTrue(dialog.window!!.decorView.isAttachedToWindow)
    }
}
