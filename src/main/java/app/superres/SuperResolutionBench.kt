/*
 * Fixes the super-resolution benchmark's setup at 100 images with an input folder and an originals
 * folder, and provides the helpers that score outputs. Subclasses produce one bitmap per image.
 * computeMetrics compares it with the original of the same file name using OpenCV PSNR and an SSIM
 * mean. summarizeMetrics averages those scores into the shared result and passes it to
 * BenchManager.
 */
package app.superres

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.util.logWithTag
import bench.base.BenchTask
import dorvizo.BenchManager
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import java.io.File
import java.io.FileInputStream
import kotlin.math.max
import kotlin.math.min

abstract class SuperResolutionBench : BenchTask<SuperResolutionResult>() {
    override val result = SingleBenchResult.createSuperResolution()
    final override val expectedCount: Int = 100

    override val imageSetPath: String = "sr_image_set"

    override fun isComplete(): Boolean {
        // The task is complete only when the originals folder lists exactly 100 entries and the
        // base check passes. A missing folder makes list() return null, which fails the
        // comparison.
        return File("$originalSetDir${File.separator}").list()?.size == expectedCount && super.isComplete()
    }

    companion object ImageUtils {
        private val originalSetDir: String = BenchTask.resolvePath("sr_ori_set")

        fun getOriginalDir() = originalSetDir

        fun computeMetrics(resultBitmap: Bitmap, sourcePath: String): Pair<Double, Double> {
            // Only the file name is kept, so .../x.png maps to the originals folder's x.png.
            val originalImagePath =
                "${getOriginalDir()}${File.separator}${sourcePath.substringAfterLast(File.separator)}"
            val originalBitmap = FileInputStream(originalImagePath).use { BitmapFactory.decodeStream(it) }
            val originalColorMat = Mat()
            val evaluatedColorMat = Mat()
            Utils.bitmapToMat(originalBitmap, originalColorMat)
            // Core.PSNR needs Mats of equal size and type, so the original must match the result's
            // dimensions. PSNR uses a peak value of 255.
            Utils.bitmapToMat(resultBitmap, evaluatedColorMat)
            val psnr = Core.PSNR(originalColorMat, evaluatedColorMat, 255.0)
            val ssim = computeSsim(
                originalColorMat,
                evaluatedColorMat
            ).let { ssimValues -> (ssimValues[0] + ssimValues[1] + ssimValues[2]) / 3 }
            originalColorMat.release()
            evaluatedColorMat.release()
            return Pair(psnr, ssim)
        }

        // 将按RGB顺序排列的通道值打包为ARGB像素, 数组长度与输入列表相同
        fun <T : Number> toArgbPixels(result: List<T>, side: Int): IntArray {
            val channels = IntArray(3)
            val pixels = IntArray(result.size)
            val pixelCount = side * side
            // Only side * side entries are filled, which is the part Bitmap.createBitmap reads at
            // side by side. Values are truncated and then clamped: 306.0 becomes 255, -3.0 becomes
            // 0 and 127.9 becomes 127.
            for (index in 0 until pixelCount) {
                for (c in 0..2) {
                    channels[c] = max(0, min(255, result[index * 3 + c].toInt()))
                }
                // Alpha is fixed at 0xff, so every pixel is opaque. and and shl share precedence
                // and apply left to right, so each channel is masked and then shifted.
                pixels[index] = 0xff shl 24 or
                        (channels[0] and 0xff shl 16) or
                        (channels[1] and 0xff shl 8) or
                        (channels[2] and 0xff)
            }
            return pixels
        }
    }

    protected fun summarizeMetrics() {
        // With no results, average gives NaN for both metrics.
        val averagePsnr = mutableResults.map { it.psnr }.average().toFloat()
        val averageSsim = mutableResults.map { it.ssim }.average().toFloat()
        // result.fps copies fps as set by run, so this must be called after run sets it.
        result.fps = fps
        result.p1 = averagePsnr
        result.p2 = averageSsim
        logWithTag(
            "fzp",
            "super resolution fps: ${result.fps}  psnr: $averagePsnr, ssim: $averageSsim"
        )
        BenchManager.addResult(result)
    }
}
