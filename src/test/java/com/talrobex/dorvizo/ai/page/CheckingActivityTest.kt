package com.talrobex.dorvizo.ai.page

import android.widget.TextView
import app.device.PrivacyUtil
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.RunTestSupport.nextStarted
import com.talrobex.dorvizo.ai.page.RunTestSupport.runMainUntil
import dorvizo.BenchManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.TestServer
import stubserver.ResourceZips
import java.io.File
import java.util.Collections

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
        RunTestSupport.useWifi()

        val activity = Robolectric.buildActivity(CheckingActivity::class.java).setup().get()
        // the screen first wipes the unverified data directory on a worker thread
        Thread.sleep(300)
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
}
