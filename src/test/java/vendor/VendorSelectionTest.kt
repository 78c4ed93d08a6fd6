/*
 * Presents four chips, identified by soc id, board platform or hardware, and checks which device
 * type BenchManager reports. It also checks which class it builds for each of five task keys.
 * presentChip re-runs the CpuInfo and BenchManager static initializers, so each test reads its own
 * chip, and forgetChip undoes this after every test. Classes are compared by simple name. Ones not
 * imported here are given as strings.
 */
package vendor

import ai.bokeh.EdenBokehTask
import ai.bokeh.EdenNineNineTwoFiveBokehTask
import app.benchmark.Eden9925Inference
import app.benchmark.EdenInference
import app.bert.ZalroniaBertModel
import app.evrerex.SegmentationTask
import app.facenet.dlc.FaceNetZalroniaTask
import app.facenet.engine.Eden9925FaceNetRunner
import app.facenet.engine.EdenFaceNetRunner
import app.inference2.Eden9925ResnetTask
import app.inference2.EdenResnetTask
import app.inference3.ResnetClassifier
import app.inference5.ResNetClassifier
import bert.eden.BertInference
import dorvizo.BenchManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import superresolution.snpe.SnpeSuperResolution
import vision.snpe.BokehSnpeSegmenter

@RunWith(RobolectricTestRunner::class)
class VendorSelectionTest {
    @After
    fun hostAgain() = forgetChip()

    /**
     * This order fixes the indexes used below: 0 super resolution, 1 face, 2 bokeh, 3 classifier,
     * 4 BERT.
     */
    private val keys = listOf("task_super_resolution", "task_face_net", "task_bokeh", "task_classifier", "task_bert")

    private fun picked() = keys.map { BenchManager.getTask(it).javaClass.simpleName }

    @Test
    fun qualcommSocIdPicksSnpeTasks() {
        // Only the soc id is set; the platform and hardware stay empty.
        presentChip(socId = "415")
        assertEquals("qual_101_v4", BenchManager.deviceTypeName)
        assertEquals(
            listOf(SnpeSuperResolution::class, FaceNetZalroniaTask::class, BokehSnpeSegmenter::class,
                ResNetClassifier::class, ZalroniaBertModel::class).map { it.java.simpleName },
            picked()
        )
    }

    @Test
    fun kirinPicksHiaiBokehAndClassifier() {
        // Kirin is recognised from ro.board.platform alone.
        presentChip(boardPlatform = "kirin990")
        assertEquals("hiai_101_v1", BenchManager.deviceTypeName)
        val picked = picked()
        assertEquals(SegmentationTask::class.java.simpleName, picked[2])
        assertEquals(ResnetClassifier::class.java.simpleName, picked[3])
        // super resolution, face recognition and BERT stay on TensorFlow Lite
        assertEquals(listOf("TfliteSuperResolution", "FaceNetTfliteTask", "TfliteBertModel"), picked.slice(listOf(0, 1, 4)))
    }

    @Test
    fun exynos8825PicksEdenTasks() {
        // The hardware value goes to both ro.hardware and Build.HARDWARE.
        presentChip(hardware = "s5e8825")
        assertEquals("samsung_101_v1", BenchManager.deviceTypeName)
        assertEquals(
            listOf(EdenInference::class.java.simpleName, EdenFaceNetRunner::class.java.simpleName,
                EdenBokehTask::class.java.simpleName, EdenResnetTask::class.java.simpleName, "TfliteBertModel"),
            picked()
        )
    }

    @Test
    fun exynos9925PicksEden9925Tasks() {
        presentChip(hardware = "s5e9925")
        assertEquals("samsung_102_v1", BenchManager.deviceTypeName)
        assertEquals(
            listOf(Eden9925Inference::class, Eden9925FaceNetRunner::class, EdenNineNineTwoFiveBokehTask::class,
                Eden9925ResnetTask::class, BertInference::class).map { it.java.simpleName },
            picked()
        )
    }
}
