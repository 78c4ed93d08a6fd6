/*
 * Measures how closely a blurred and masked image matches its scaled original, and saves the
 * output. process converts the incoming bitmap to a Mat and blurs it. It then copies the blur into
 * a square bitmap and overwrites single pixels from the mask list. evaluate compares that bitmap
 * with the original image read from the bokeh_ori_set directory, scoring it by PSNR and mean SSIM.
 * The class checks that the originals exist before it counts as complete, and finishBenchmark
 * averages the collected per-image scores into the shared result.
 */
package app.bench.bokeh

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import dorvizo.BenchManager
import bench.base.BenchTask
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import reflectutil.Logger
import app.superres.computeSsim
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

abstract class BokehBenchmark : BenchTask<BokehResult>() {

    override val result = SingleBenchResult.createBokeh()

    private val imageSetDir = "bokeh_image_set"

    /**
     * Reported as expectedCount, so the task expects this many per-image results.
     */
    private val imageCount = 205

    companion object BokehProcessor {

        private val oriImageDir = resolvePath("bokeh_ori_set")

        private val resultImageDir = resolvePath("bokeh_result_set")

        fun getOriImageDir() = oriImageDir

        @Throws(FileNotFoundException::class)
        fun process(sourceImage: Bitmap, imageName: String, maskList: List<MaskValue>, outputSize: Int, inferTime: Long): BokehResult {
            // With sigma 0.0, OpenCV derives the Gaussian sigma from this 11×11 kernel size.
            val kernelSize = Size(11.0, 11.0)
            val oriMat = Mat()
            Utils.bitmapToMat(sourceImage, oriMat)
            sourceImage.recycle()

            val blurMat = Mat()
            Imgproc.GaussianBlur(oriMat, blurMat, kernelSize, 0.0)

            val maskBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888)

            // The mask is applied after the blur, so each listed pixel keeps its exact color
            // instead of being smoothed.
            Utils.matToBitmap(blurMat, maskBitmap)
            maskList.forEach {
                maskBitmap.setPixel(it.x, it.y, it.color)
            }

            // The reference is the same-named file from the originals directory, scaled to
            // outputSize×outputSize so both images compared have equal size.
            val resizeBitmap = FileInputStream(getOriImageDir() + File.separator + imageName).use { BitmapFactory.decodeStream(it) }
                .let { Bitmap.createScaledBitmap(it, outputSize, outputSize, true) }
            return evaluate(resizeBitmap, maskBitmap, imageName, inferTime)
        }

        /**
         * Both bitmaps are recycled here, so callers must not reuse them afterwards.
         */
        private fun evaluate(
            resizeBitmap: Bitmap,
            maskBitmap: Bitmap,
            imageName: String,
            inferTime: Long
        ): BokehResult {
            val oriMat = Mat()
            val maskMat = Mat()
            Utils.bitmapToMat(resizeBitmap, oriMat)
            Utils.bitmapToMat(maskBitmap, maskMat)

            // PSNR uses 255 as the peak value for 8-bit channels, and identical images give an
            // infinite score.
            val psnr = Core.PSNR(oriMat, maskMat, 255.0)
            val scalar = computeSsim(oriMat, maskMat)
            // bitmapToMat yields RGBA, so averaging channels 0 to 2 leaves alpha out of the SSIM
            // score.
            val ssim = (scalar[0] + scalar[1] + scalar[2]) / 3

            oriMat.release()
            maskMat.release()

            // The result must be written before maskBitmap is recycled, because compress needs a
            // live bitmap.
            val resultPath = buildResultPath(maskBitmap, imageName)
            resizeBitmap.recycle()
            maskBitmap.recycle()

            return BokehResult(resultPath, psnr, ssim, inferTime)
        }

        private fun buildResultPath(maskBitmap: Bitmap, imageName: String): String {
            // The processed image is kept under bokeh_result_set with the source image's name.
            val resultFile = File(resultImageDir, imageName)
            resultFile.parentFile?.mkdirs()
            // Saved as JPEG at quality 90, which replaces any earlier file with the same name.
            resultFile.outputStream().use { maskBitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return resultFile.absolutePath
        }

    }

    final override val expectedCount: Int = imageCount

    override val imageSetPath: String = imageSetDir

    override fun isComplete(): Boolean {
        // The task is also incomplete while the originals directory is missing, because process
        // reads its reference images from there.
        return super.isComplete() && File(oriImageDir).exists()
    }

    protected fun finishBenchmark() {
        // If no results were collected, average() returns NaN, and that NaN then flows into p1 and
        // p2.
        val psnrAvg = mutableResults.map { it.psnr }.average()
        val ssimAvg = mutableResults.map { it.ssim }.average()
        result.p1 = psnrAvg.toFloat()
        result.p2 = ssimAvg.toFloat()

        result.fps = fps

        Logger.e("fzp", "boken fps:${fps} psnr:${psnrAvg}, ssim:${ssimAvg}")

        BenchManager.addResult(result)

    }

}
