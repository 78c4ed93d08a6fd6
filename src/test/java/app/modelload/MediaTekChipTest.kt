package app.modelload

import app.facenet2.FaceEmbeddingTask
import app.inference.MultiModelTask
import app.inference4.ModelBenchmark
import app.tflite.gpu.GpuTfliteBertModel
import bench.superres.SuperResolutionTask
import dorvizo.BenchManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties

/**
 * On a phone presented as MediaTek (ro.board.platform / ro.hardware "mt6893", Android 15) BenchManager picks
 * the NeuroPilot tasks. BenchManager decides the chip once, when it is built, so this test needs a JVM in
 * which no test of another chip built it first.
 */
@RunWith(RobolectricTestRunner::class)
class MediaTekChipTest {
    @Test
    fun benchManagerPicksTheNeuroPilotTasks() {
        ShadowSystemProperties.override("ro.board.platform", "mt6893")
        ShadowSystemProperties.override("ro.hardware", "mt6893")
        assertEquals(com.mediatek.neuropilot_S.Platform.b, com.mediatek.neuropilot_S.Platform.b())

        assertEquals("mtk_101_v1", BenchManager.deviceTypeName)
        assertTrue(BenchManager.getTask("task_super_resolution") is SuperResolutionTask)
        assertTrue(BenchManager.getTask("task_face_net") is FaceEmbeddingTask)
        assertTrue(BenchManager.getTask("task_bokeh") is MultiModelTask)
        assertTrue(BenchManager.getTask("task_classifier") is ModelBenchmark)
        assertTrue(BenchManager.getTask("task_bert") is GpuTfliteBertModel)
    }
}
