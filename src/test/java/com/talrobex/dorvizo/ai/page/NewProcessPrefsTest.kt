/*
 * Runs SegmentActivityNewProcess as if in a separate process, named "<package>:segment". The main
 * process first stores the preloader's sample selection and three Poly results through
 * ScoreManager. A CountingProvider is registered at the SharePre provider authority before the
 * process name is switched, so the screen's preference traffic can be counted. The test then
 * checks four things: ResultActivity is started next, the provider saw both inserts and updates,
 * destroying the screen kills the process, and the main process sees the snapshot the other
 * process wrote. tearDown restores the main process name so later tests do not run as ":segment".
 */
package com.talrobex.dorvizo.ai.page

import android.content.ContentValues
import android.net.Uri
import android.os.Process
import app.device.PrivacyUtil
import com.talrobex.dorvizo.ai.model.DetectSolution
import com.talrobex.dorvizo.ai.model.Detections
import com.talrobex.dorvizo.ai.page.bench.SegmentActivityNewProcess
import com.talrobex.dorvizo.ai.page.result.ResultActivity
import com.talrobex.dorvizo.ai.preload.ModelPreloader
import com.talrobex.dorvizo.ai.score.ClassifyRecord
import com.talrobex.dorvizo.ai.score.DetectRecord
import com.talrobex.dorvizo.ai.score.Poly
import com.talrobex.dorvizo.ai.score.ScoreManager
import com.talrobex.framework.sp.SharePre
import com.talrobex.framework.sp.SharePreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowProcess

/**
 * SegmentActivityNewProcess in a process of its own: it reads the earlier screens' results and
 * writes the snapshot through SharePreProvider, and its process ends with it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewProcessPrefsTest {
    /**
     * Counts calls that reach the provider: each insert adds one to reads and each update adds one
     * to writes. The base class still handles every call.
     */
    class CountingProvider : SharePreProvider() {
        var reads = 0
        var writes = 0

        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            reads++
            return super.insert(uri, values)
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
            writes++
            return super.update(uri, values, selection, selectionArgs)
        }
    }

    private val packageName get() = RuntimeEnvironment.getApplication().packageName

    @Before
    fun setUp() {
        OlderBenchData.server
        PrivacyUtil.acceptAiPrivacy()
    }

    @After
    fun tearDown() {
        // Runs even when a test fails, so the process name is reset after each one.
        ShadowApplication.setProcessName(packageName)
    }

    /**
     * Builds a Poly holding one ClassifyRecord per path, each with the same two labels.
     */
    private fun classify(name: String, paths: List<String>) = Poly(
        name, paths.map { ClassifyRecord(it, listOf("label_1", "label_2"), 2.0, 40, "") }, 120.0, 50.0, 0.4, "phone", 1
    )

    @Test
    fun segmentScreenUsesThePrefsOfTheMainProcess() {
        val samples = OlderBenchData.writeSamples(3)
        OlderBenchData.writeModels()
        // what the main process and the earlier screens stored
        ModelPreloader.select(samples)
        ScoreManager.current().saveResnet(classify("resnet34", samples))
        ScoreManager.current().saveInception(classify("inception_v3", samples))
        ScoreManager.current().saveSsd(Poly("ssd", samples.map {
            DetectRecord(it, 3.0, DetectSolution(3.0, listOf(Detections(0.8f, 0.1f, 0.1f, 0.5f, 0.5f, 0, "label_0"))))
        }, 90.0, 30.0, 0.8, "phone", 1))

        // Registered while still in the main process, at the authority SharePre uses.
        val provider = Robolectric.setupContentProvider(CountingProvider::class.java, "$packageName.provider.sp")
        ShadowApplication.setProcessName("$packageName:segment")
        // Precondition: from here on SharePre must treat itself as outside the main process.
        assertFalse(SharePre.isMainProcess())

        val controller = Robolectric.buildActivity(SegmentActivityNewProcess::class.java).setup()
        val toResult = OlderBenchData.nextStarted(controller.get())
        assertEquals(ResultActivity::class.java.name, toResult.component!!.className)
        assertTrue(provider.reads > 0)
        assertTrue(provider.writes > 0)

        controller.destroy()
        // Ending this screen ends its process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))

        // back in the main process: the snapshot the other process wrote
        ShadowApplication.setProcessName(packageName)
        val snapshot = ScoreManager.snapshot!!
        assertEquals(samples, snapshot.evrerex.records.map { it.path })
        assertEquals(samples, snapshot.resnet34.records.map { it.path })
        // 0.8f is the detection confidence stored with the ssd result above.
        assertEquals(0.8f, snapshot.ssd.records[0].solution.detections[0].confident)
    }
}
