/*
 * Drives the Eden, Eden9925 and HiAI bridges and ZALRONIAManager directly, with model descriptions
 * from VendorData.model and no chip presented. Each test opens or loads a model, checks the
 * reported sizes or dimensions, and runs it on hand-made input. It then checks that the output
 * follows the input values and that a run advances SystemClock. A bad input length must be
 * refused. Each bridge is used in the order init, open, run, close, release. ZALRONIAManager is
 * used as init, buildFromFile, loadBatchData, executeSync, getOutputSync, release, and is built
 * once per model.
 */
package vendor

import android.os.SystemClock
import com.qualcomm.qti.zalronia.ZALRONIAManager
import com.talrobex.dorvizo.ai.model.Eden9925Bridge
import com.talrobex.dorvizo.ai.model.EdenBridge
import com.talrobex.dorvizo.ai.model.HiaiBridge
import com.talrobex.dorvizo.ai.model.bean.ModelInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vendor.VendorData.model
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt

/** The device-runtime stand-ins (stubs/native) through the app's own bridges. */
@RunWith(RobolectricTestRunner::class)
class StandInRuntimeTest {

    @Test
    fun edenUpscalesEachImageThreeTimes() {
        // uint8 NCHW input of 3x2x2 (12 bytes per item); float32 NCHW output of 3x6x6.
        val nnc = model("super_resolution", "input image uint8 1x3x2x2 nchw", "output image float32 1x3x6x6 nchw")
        assertTrue(EdenBridge.init())
        assertTrue(EdenBridge.open(nnc.toByteArray(), 1, 2))
        // Two items of 12 bytes give 24.
        assertEquals(2 * 12, EdenBridge.getInputSize())
        // Two items of 3 channels x 36 pixels x 4 bytes give 864.
        assertEquals(2 * 3 * 36 * 4, EdenBridge.getOutputSize())
        val input = ByteArray(24) { (it * 10).toByte() }
        val output = ByteArray(2 * 3 * 36 * 4)
        val before = SystemClock.uptimeMillis()
        assertTrue(EdenBridge.runGreedy(input, output, input.size, output.size, 2))
        // The clock is read around the call, so this holds only if runGreedy itself moves
        // SystemClock forward.
        assertTrue(SystemClock.uptimeMillis() > before)
        // The output bytes are read as floats in the platform's native byte order.
        val floats = ByteBuffer.wrap(output).order(ByteOrder.nativeOrder()).asFloatBuffer()
        // output pixel (3x + 1, 3y + 1) sits on input pixel (x, y)
        for (item in 0..1) for (c in 0..2) for (y in 0..1) for (x in 0..1) {
            // The mask 0xff turns a signed byte back into 0..255. For item 1, c 2, y 1, x 1, index
            // 23 holds byte -26, which becomes 230, and the expected value is 230 / 255.
            val expected = (input[item * 12 + c * 4 + y * 2 + x].toInt() and 0xff) / 255f
            // Output index is item * 108 + c * 36 + row * 6 + column. The example above lands at
            // 108 + 72 + 24 + 4 = 208.
            assertEquals(expected, floats.get(item * 108 + c * 36 + (3 * y + 1) * 6 + 3 * x + 1), 1e-6f)
        }
        // One byte short of the 24 the model needs, so the run must report failure.
        assertFalse(EdenBridge.runGreedy(input, output, input.size - 1, output.size, 2))
        EdenBridge.close()
        EdenBridge.release()
    }

    @Test
    fun eden9925MaskFollowsBrightness() {
        // Three 4x4 uint8 planes (48 bytes) in; 16 float32 mask values (64 bytes) out.
        val nnc = model("segmentation", "input image uint8 1x3x4x4 nchw", "output mask float32 1x4x4x1")
        assertTrue(Eden9925Bridge.init())
        assertTrue(Eden9925Bridge.open(nnc.toByteArray(), 1))
        // left half bright, right half dark, in all three planes
        val input = ByteArray(48) { if (it % 4 < 2) 230.toByte() else 20 }
        // The run writes into this direct buffer. Its byte order is switched to native before
        // reading, because a ByteBuffer starts out big-endian.
        val output = ByteBuffer.allocateDirect(64)
        assertTrue(Eden9925Bridge.run(input, output, 48, 64, 1))
        output.order(ByteOrder.nativeOrder())
        // Pixel p is in column p % 4, so columns 0 and 1 must be positive and columns 2 and 3 not.
        for (p in 0 until 16) assertEquals(p % 4 < 2, output.getFloat(p * 4) > 0)
        Eden9925Bridge.close()
        Eden9925Bridge.release()
    }

    @Test
    fun hiaiChecksLoadsAndRuns() {
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "om").apply { mkdirs() }
        File(dir, "deeplabv3.om").writeText(
            model("segmentation", "version 100.500", "input data uint8 1x2x3x4 nhwc", "output mask int64 1x1x3x2 ncwh")
        )
        File(dir, "broken.om").writeText("compiled for another NPU")
        assertTrue(HiaiBridge.modelCompatibilityProcessFromFileV2(File(dir, "deeplabv3.om").path))
        // Text that is not a model description must fail the compatibility check.
        assertFalse(HiaiBridge.modelCompatibilityProcessFromFileV2(File(dir, "broken.om").path))

        val info = ModelInfo().apply {
            modelSaveDir = dir.path + File.separator
            offlineModel = "deeplabv3.om"
            offlineModelName = "deeplabv3"
        }
        val loaded = HiaiBridge.loadModelSyncEvrerex(arrayListOf(info), RuntimeEnvironment.getApplication())
        assertEquals(1, loaded.size)
        // Loading fills the info from the NHWC shape 1x2x3x4: N 1, C 4, H 2, W 3, with one input.
        assertEquals(listOf(1, 4, 2, 3, 1), listOf(info.input_N, info.input_C, info.input_H, info.input_W, info.input_Number))
        assertEquals("100.500", info.offlineModelVersion)
        // ARGB pixels, bright in column 1 only
        val argb = ByteArray(24)
        for (y in 0..1) for (x in 0..2) {
            // Four bytes per pixel: alpha first, then three colour bytes. Column 1 is 230 and the
            // rest are 20.
            val p = (y * 3 + x) * 4
            argb[p] = 255.toByte()
            for (c in 1..3) argb[p + c] = (if (x == 1) 230 else 20).toByte()
        }
        val mask = HiaiBridge.runModelSyncEvrerex(info, arrayListOf(argb))!![0]
        // column-major: pixel (x, y) at x * height + y
        assertArrayEquals(longArrayOf(0, 0, 1, 1, 0, 0), mask)
        assertTrue(HiaiBridge.getTimeUseSyncEvrerex() >= 1)
        // Three bytes cannot fill a 2x3 ARGB image of 24 bytes, so the run returns null.
        assertNull(HiaiBridge.runModelSyncEvrerex(info, arrayListOf(ByteArray(3))))
        HiaiBridge.syncReleaseEvrerex()
    }

    @Test
    fun snpeEmbeddingsAndClassesComeFromThePixels() {
        VendorData.writeModel("facenet.dlc", model("face_embedding", "input input float32 1x4x4x3", "output embeddings float32 1x16"))
        VendorData.writeModel("resnet50.dlc", model("classification", "input data float32 1x4x4x3", "output prob float32 1x1000"))
        // Both models go into one config, which init reads by path.
        VendorData.writeSnpeConfig(VendorData.snpeEntry("facenet", 3, 3), VendorData.snpeEntry("resnet50", 2, 2))
        assertTrue(ZALRONIAManager.init(null, File(VendorData.root, "qual_model_configs.json").path))

        assertTrue(ZALRONIAManager.buildFromFile("facenet"))
        // The leading dimension is the batch of 3 from facenet's entry.
        assertArrayEquals(intArrayOf(3, 4, 4, 3), ZALRONIAManager.getInputDimensions())
        val face = FloatArray(48) { it / 48f - 0.5f }
        val other = FloatArray(48) { if (it % 2 == 0) 0.9f else -0.9f }
        // Two equal faces and a different picture make 144 floats, one batch of three.
        assertTrue(ZALRONIAManager.loadBatchData(face + face + other, 0, 3))
        assertTrue(ZALRONIAManager.executeSync())
        val embeddings = ZALRONIAManager.getOutputSync(0)!!["embeddings"]!!
        val (e0, e1, e2) = listOf(0, 1, 2).map { embeddings.copyOfRange(it * 16, it * 16 + 16) }
        // Equal inputs must give exactly equal embeddings.
        assertArrayEquals(e0, e1, 0f)
        // Each embedding has unit length, so its squares sum to 1.
        assertEquals(1.0, sqrt(e0.sumOf { it.toDouble() * it }), 1e-5)
        assertTrue(e0.zip(e2).any { (a, b) -> abs(a - b) > 1e-3 })
        ZALRONIAManager.release()

        assertTrue(ZALRONIAManager.buildFromFile("resnet50"))
        // b of the 16 pixels bright: class floor(b / 16 * 1000)
        val drawn = { b: Int -> FloatArray(48) { if (it / 3 < b) 0.9f else -0.9f } }
        assertTrue(ZALRONIAManager.loadBatchData(drawn(1) + drawn(3), 0, 2))
        val before = SystemClock.uptimeMillis()
        assertTrue(ZALRONIAManager.executeSync())
        assertTrue(SystemClock.uptimeMillis() > before)
        val scores = ZALRONIAManager.getOutputSync(0)!!["prob"]!!
        val best = listOf(0, 1).map { item -> (0 until 1000).maxByOrNull { scores[item * 1000 + it] } }
        // One bright pixel gives floor(62.5) = 62; three give floor(187.5) = 187.
        assertEquals(listOf(62, 187), best)
        ZALRONIAManager.release()
    }
}
