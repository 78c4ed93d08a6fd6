/*
 * Presents a Kirin 990 board before each test and forgets it after. Two tests give the HiAI tasks
 * model descriptions they accept and expect run mode 3 once setup ends. The third gives them files
 * that are not descriptions and expects each task to mark itself incompatible and carry on in its
 * TensorFlow Lite parent.
 */
package vendor

import app.evrerex.SegmentationTask
import app.inference3.ResnetClassifier
import bench.base.BenchTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import vendor.VendorData.model

/** The HiAI tasks on a hiai_ resource (stand-in .om models), and their TensorFlow Lite fallback. */
@RunWith(RobolectricTestRunner::class)
class HiaiRunTest {
    @After
    fun hostAgain() = forgetChip()


    @Before
    fun kirinPhone() = presentChip(boardPlatform = "kirin990")

    @Test
    fun classifierRunsOnHiai() {
        VendorData.writeModel("resnet50.om", model("classification", "input data uint8 1x224x224x4 nhwc", "output prob float32 1x1000"))
        VendorData.writeClassifierImages(100, 224)
        val task = ResnetClassifier()
        task.setup()
        // The run mode is fixed by setup, so it is checked before run.
        assertEquals(3, task.result.runMode)
        task.run()
        VendorData.assertLabelsFollowDrawnClass(task.getResults(), 100)
        task.reset()
    }

    @Test
    fun bokehRunsOnHiai() {
        VendorData.writeModel("deeplabv3.om",
            model("segmentation", "input data uint8 1x16x16x4 nhwc", "output mask int64 1x1x16x16 ncwh"))
        VendorData.writeBokehImages(16)
        val task = SegmentationTask()
        task.setup()
        assertEquals(3, task.result.runMode)
        task.run()
        VendorData.assertBrightKeptDarkBlurred(task)
        task.reset()
    }

    @Test
    fun refusedModelsFallBackToTensorFlowLite() {
        VendorData.writeModel("resnet50.om", "compiled for another NPU")
        VendorData.writeModel("deeplabv3.om", "compiled for another NPU")
        for ((task, tflite) in listOf<Pair<BenchTask<*>, String>>(
            ResnetClassifier() to "app.tflite2.TensorFlowClassifier",
            SegmentationTask() to "vision.tflite.TfliteSegmenter"
        )) {
            // runCatching keeps a setup failure from ending the loop, so both tasks are checked.
            val error = runCatching { task.setup() }.exceptionOrNull()
            assertFalse(ReflectionHelpers.getField<Boolean>(task, "isCompatible"))
            // setup went on in the TensorFlow Lite parent: it set its run mode, or its failure
            // came from there
            if (error == null) assertEquals(1, task.result.runMode)
            else assertTrue(error.stackTraceToString(), error.stackTrace.any { it.className == tflite })
            // Whichever way setup ended, the task must not report the HiAI run mode 3.
            assertTrue(task.result.runMode != 3)
        }
    }
}
