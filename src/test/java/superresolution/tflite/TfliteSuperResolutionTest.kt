/*
 * Writes a model description and 100 image pairs, runs TfliteSuperResolution on them, and checks
 * its figures. The first 50 inputs are their own original shrunk to a third, and the last 50 are a
 * different picture shrunk the same way, so PSNR and SSIM must clearly favour the first half. The
 * test also watches open file descriptors during the run and checks the summary result and reset.
 */
package superresolution.tflite

import bench.base.BenchData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class TfliteSuperResolutionTest {
    /**
     * Smooth sine patterns whose phase depends on seed; channels stay within 38 to 218, inside a
     * byte.
     */
    private fun original(seed: Int) = IntArray(96 * 96) {
        val x = it % 96
        val y = it / 96
        BenchData.rgb(128 + 90 * sin(x * 0.09 + seed * 0.7), 128 + 90 * cos(y * 0.11 + seed * 1.3), 128 + 60 * sin((x + y) * 0.07 + seed))
    }

    /** Each 3 x 3 block averaged: the image at a third of its side. */
    private fun third(image: IntArray) = IntArray(32 * 32) { i ->
        val channels = IntArray(3)
        for (dy in 0..2) for (dx in 0..2) {
            // Output pixel i sits at row i / 32 and column i % 32, and its source block starts
            // three times further in. For i = 33, that is source rows 3 to 5 and columns 3 to 5.
            val p = image[(i / 32 * 3 + dy) * 96 + i % 32 * 3 + dx]
            channels[0] += p shr 16 and 0xff
            channels[1] += p shr 8 and 0xff
            channels[2] += p and 0xff
        }
        BenchData.rgb(channels[0] / 9.0, channels[1] / 9.0, channels[2] / 9.0)
    }

    @Test
    fun psnrAndSsimComeFromTheUpscaledImages() {
        // Input 1x32x32x3 and output 1x96x96x3 make a threefold upscale, matching the image sizes.
        BenchData.writeModel("super_resolution.tflite", "super_resolution",
            listOf(listOf(1, 32, 32, 3) to "FLOAT32"), listOf(listOf(1, 96, 96, 3) to "FLOAT32"))
        val inputs = BenchData.dir("sr_image_set")
        val originals = BenchData.dir("sr_ori_set")
        for (i in 0 until 100) {
            val name = "sr_%03d.png".format(i)
            BenchData.writePng(File(originals, name), 96, 96, original(i))
            // the first half are their original at a third of its side, the rest another picture's
            BenchData.writePng(File(inputs, name), 32, 32, third(original(if (i < 50) i else i + 1000)))
        }

        val task = TfliteSuperResolution()
        assertTrue(task.isComplete())
        task.setup()
        // Counts /proc/self/fd entries before and after the run; 100 images that each left a file
        // open would exceed the margin of 50.
        val openFiles = File("/proc/self/fd").list()!!.size
        task.run()
        // each image's files are closed once read
        assertTrue(File("/proc/self/fd").list()!!.size < openFiles + 50)

        val results = task.getResults()
        assertEquals(100, results.size)
        // Zero-padded names make the string order match the numbers, so sr_000 to sr_049 fall in
        // the matched half.
        val (matched, other) = results.partition { File(it.imagePath).name < "sr_050.png" }
        val matchedPsnr = matched.map { it.psnr }.average()
        val otherPsnr = other.map { it.psnr }.average()
        assertTrue("psnr $matchedPsnr vs $otherPsnr", matchedPsnr > 28 && matchedPsnr > otherPsnr + 8)
        val matchedSsim = matched.map { it.ssim }.average()
        val otherSsim = other.map { it.ssim }.average()
        assertTrue("ssim $matchedSsim vs $otherSsim", matchedSsim > 0.9 && matchedSsim > otherSsim + 0.2)
        results.forEach { assertEquals(96, it.resultBitmap.width) }

        assertEquals(results.map { it.psnr }.average().toFloat(), task.result.p1, 1e-3f)
        assertEquals(results.map { it.ssim }.average().toFloat(), task.result.p2, 1e-4f)
        assertTrue(task.result.fps > 0f && task.result.fps.isFinite())
        // Run mode 1 is the value HiaiRunTest also expects after a TensorFlow Lite setup.
        assertEquals(1, task.result.runMode)

        task.reset()
        assertTrue(task.getResults().isEmpty())
    }
}
