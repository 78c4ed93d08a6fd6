/*
 * Writes a segmentation model with a 64x64 RGB uint8 input and a 64x64 int32 mask. It then writes
 * 205 equal image and reference pairs and runs TfliteSegmenter through setup and run. The checks
 * cover one result file per image, and a higher PSNR and SSIM for the flat backgrounds than for
 * the fine checkers. The summary's p1 and p2 must equal the averages, and fps must be positive.
 */
package vision.tflite

import bench.base.BenchData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TfliteSegmenterTest {
    /** A bright disc (the subject) on a flat or a fine checkered dark background. */
    private fun picture(checkered: Boolean) = IntArray(64 * 64) {
        val x = it % 64
        val y = it / 64
        when {
            (x - 32) * (x - 32) + (y - 32) * (y - 32) < 16 * 16 -> BenchData.grey(250)
            // x / 2 + y / 2 alternates every 2 pixels, so (0, 0) is 10 and (2, 0) is 70.
            checkered && (x / 2 + y / 2) % 2 == 0 -> BenchData.grey(10)
            checkered -> BenchData.grey(70)
            else -> BenchData.grey(40)
        }
    }

    @Test
    fun bokehFiguresComeFromTheMaskAndTheBlur() {
        BenchData.writeModel("deeplabv3.tflite", "segmentation",
            listOf(listOf(1, 64, 64, 3) to "UINT8"), listOf(listOf(1, 64, 64) to "INT32"))
        val images = BenchData.dir("bokeh_image_set")
        val originals = BenchData.dir("bokeh_ori_set")
        // Images 0 to 99 are flat and 100 to 204 checkered. Zero padding makes the name comparison
        // below split exactly at bokeh_100.png.
        for (i in 0 until 205) {
            val name = "bokeh_%03d.png".format(i)
            val picture = picture(checkered = i >= 100)
            BenchData.writePng(File(images, name), 64, 64, picture)
            BenchData.writePng(File(originals, name), 64, 64, picture)
        }

        val task = TfliteSegmenter()
        // The written model and image sets must be enough for the task to report complete before
        // setup.
        assertTrue(task.isComplete())
        task.setup()
        task.run()

        val results = task.getResults()
        assertEquals(205, results.size)
        results.forEach { assertTrue(File(it.resultImagePath).isFile) }
        // a blurred flat background stays close to the original; a blurred fine checker does not
        val (flat, checkered) = results.partition { File(it.resultImagePath).name < "bokeh_100.png" }
        val flatPsnr = flat.map { it.psnr }.average()
        val checkeredPsnr = checkered.map { it.psnr }.average()
        // The margins are 5 dB of PSNR and 0.1 of SSIM.
        assertTrue("psnr $flatPsnr vs $checkeredPsnr", flatPsnr > checkeredPsnr + 5)
        assertTrue(flat.map { it.ssim }.average() > checkered.map { it.ssim }.average() + 0.1)

        // p1 is the mean PSNR and p2 the mean SSIM over all 205 results.
        assertEquals(results.map { it.psnr }.average().toFloat(), task.result.p1, 1e-3f)
        assertEquals(results.map { it.ssim }.average().toFloat(), task.result.p2, 1e-4f)
        assertTrue(task.result.fps > 0f && task.result.fps.isFinite())
        task.reset()
    }
}
