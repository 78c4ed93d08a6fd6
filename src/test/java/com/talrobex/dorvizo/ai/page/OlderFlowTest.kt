/*
 * Drives the older benchmark end to end under Robolectric, building each screen from the intent
 * the previous one started. OlderBenchData.nextStarted pumps the main looper and its clock until
 * that intent appears, and fails after its timeout if none does. setUp must run first: it starts
 * the stub server, records consent, and writes five sample images and four model files with their
 * labels. Records pile up in ScoreManager.current() while the networks run, and
 * ScoreManager.snapshot is read once the segment screen hands over to ResultActivity. The result
 * screen then opens a list screen for one model and a grid screen for another.
 */
package com.talrobex.dorvizo.ai.page

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.device.PrivacyUtil
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.bench.ClassifyActivity
import com.talrobex.dorvizo.ai.page.bench.DetectionActivity
import com.talrobex.dorvizo.ai.page.bench.SegmentActivity
import com.talrobex.dorvizo.ai.page.result.ResultActivity
import com.talrobex.dorvizo.ai.page.result.ResultGridActivity
import com.talrobex.dorvizo.ai.page.result.ResultListActivity
import com.talrobex.dorvizo.ai.score.ScoreManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The older benchmark from PreparingActivity through the four networks (SNPE stand-in on its CPU
 * runtime, as on a phone without an NPU engine) to ResultActivity, then a model's list and grid.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OlderFlowTest {
    /**
     * Paths returned by writeSamples, later compared with the paths of the classify records.
     */
    private lateinit var samples: List<String>

    @Before
    fun setUp() {
        // Reading the lazy property starts the stub on a free port and sets its URL as a system
        // property, before any activity is built.
        OlderBenchData.server
        PrivacyUtil.acceptAiPrivacy()
        // writeSamples deletes the image folder first, so each test sees exactly these five files,
        // sample_0 to sample_4.
        samples = OlderBenchData.writeSamples(5)
        OlderBenchData.writeModels()
    }

    @Test
    fun runsTheFourModelsAndShowsTheirResults() {
        val preparing = Robolectric.buildActivity(PreparingActivity::class.java).setup().get()
        // The preparing screen itself starts the classify screen; nothing here triggers it.
        val toClassify = OlderBenchData.nextStarted(preparing)
        assertEquals(ClassifyActivity::class.java.name, toClassify.component!!.className)

        val classify = Robolectric.buildActivity(ClassifyActivity::class.java, toClassify).setup().get()
        val toDetection = OlderBenchData.nextStarted(classify)
        assertEquals(DetectionActivity::class.java.name, toDetection.component!!.className)
        // no NPU engine here: the CPU mode runs the last four samples
        assertEquals(samples.takeLast(4), ScoreManager.current().secondaryClassifyPoly()!!.records.map { it.path })
        // The primary run also keeps four records, matching the CPU mode's sample count.
        assertEquals(4, ScoreManager.current().primaryClassifyPoly()!!.records.size)

        val detection = Robolectric.buildActivity(DetectionActivity::class.java, toDetection).setup().get()
        val toSegment = OlderBenchData.nextStarted(detection)
        assertEquals(SegmentActivity::class.java.name, toSegment.component!!.className)
        // Only one record needs a detection; records with an empty list are allowed.
        assertTrue(ScoreManager.current().detectPoly()!!.records.any { it.solution.detections.isNotEmpty() })

        val segment = Robolectric.buildActivity(SegmentActivity::class.java, toSegment).setup().get()
        val toResult = OlderBenchData.nextStarted(segment)
        assertEquals(ResultActivity::class.java.name, toResult.component!!.className)
        // The default is true, so a missing extra fails the check as well as a true one.
        assertFalse(toResult.getBooleanExtra("isQual", true))

        val snapshot = ScoreManager.snapshot!!
        assertEquals("resnet34", snapshot.resnet34.name)
        assertEquals("inception_v3", snapshot.inceptionV3.name)
        assertEquals(4, snapshot.evrerex.records.size)
        // Each segmentation record must point at a file that exists and has content; length() is 0
        // for a missing file.
        snapshot.evrerex.records.forEach { assertTrue(File(it.segmentsPath).length() > 0) }
        assertTrue(snapshot.score > 0)

        // The expected text truncates the score and widens it again, e.g. 1234.7 becomes 1234 and
        // then 1234.0, before formatting with score_unit.
        val result = Robolectric.buildActivity(ResultActivity::class.java, toResult).setup().get()
        assertEquals(
            result.getString(R.string.score_unit, snapshot.score.toInt().toDouble()),
            result.findViewById<TextView>(R.id.score).text.toString()
        )

        // Each nextStarted call consumes the intent it returns, so the grid intent below is not
        // confused with this one.
        result.findViewById<View>(R.id.modelResent).performClick()
        val toList = OlderBenchData.nextStarted(result)
        assertEquals(ResultListActivity::class.java.name, toList.component!!.className)
        val list = Robolectric.buildActivity(ResultListActivity::class.java, toList).setup().get()
        // Four rows, one per sample the CPU mode ran.
        assertEquals(4, list.findViewById<RecyclerView>(R.id.resultList).adapter!!.itemCount)

        result.findViewById<View>(R.id.modelSsd).performClick()
        val toGrid = OlderBenchData.nextStarted(result)
        assertEquals(ResultGridActivity::class.java.name, toGrid.component!!.className)
        val grid = Robolectric.buildActivity(ResultGridActivity::class.java, toGrid).setup().get()
        assertEquals(4, grid.findViewById<RecyclerView>(R.id.resultGrid).adapter!!.itemCount)
        // The fps label shows the intent's extra exactly as passed.
        assertEquals(toGrid.getStringExtra("fps"), grid.findViewById<TextView>(R.id.fps).text.toString())
    }
}
