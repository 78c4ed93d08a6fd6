/*
 * Runs one super-resolution model over an ordered list of image files on a single thread, keeping
 * the time, output bitmap and quality metrics for each image. Calls must go load, runInference,
 * release: load sets the tensor sizes and the lateinit outputBuffer, which runInference reuses for
 * every image. The first five list entries are run but not recorded. setCancelled, which may come
 * from another thread, makes runInference return before the next image.
 */
package bench.superres

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import app.modelload.createModelPair
import app.superres.SuperResolutionBench
import app.superres.SuperResolutionResult
import app.util.toRgbBuffer
import com.mediatek.neuropilot.c_2
import java.io.FileInputStream
import org.tensorflow.lite.DataType
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

class BatchInferer(
    private val modelFilePath: String,
    private val images: List<String>,
    private val inferProgress: MutableLiveData<Float>,
    private val reportProgress: Boolean,
) {
    private var interpreter: c_2? = null
    private var neuropilotInterpreter: com.mediatek.neuropilot_S.c_2? = null
    private lateinit var outputBuffer: TensorBuffer
    private var inputSize = 0
    private var outputSize = 0
    private val results = mutableListOf<SuperResolutionResult>()
    @Volatile
    private var cancelled = false

    fun load() {
        // Whichever interpreter of the pair is non-null sets the sizes, and if both are, the
        // second block overwrites the first. Dimension 1 of each shape is used as the side of a
        // square image.
        val (interp, np) = createModelPair(modelFilePath)
        interpreter = interp
        neuropilotInterpreter = np

        interpreter?.let {
            val inputShape = it.b(0).n()
            inputSize = inputShape[1]

            val outputShape = it.c(0).n()
            outputSize = outputShape[1]
            outputBuffer = TensorBuffer.createFixedSize(
                outputShape,
                DataType.UINT8
            )
        }
        neuropilotInterpreter?.let {
            val inputShape = it.b(0).r()
            inputSize = inputShape[1]

            val outputShape = it.c(0).r()
            outputSize = outputShape[1]
            outputBuffer = TensorBuffer.createFixedSize(
                outputShape,
                DataType.UINT8
            )
        }
    }

    fun release() {
        interpreter?.close()
        neuropilotInterpreter?.close()
    }

    fun runInference() {
        images.forEachIndexed { index, image ->
            if (cancelled) return
            val bitmap = FileInputStream(image).use { BitmapFactory.decodeStream(it) }
            val inputBuffer = bitmap.toRgbBuffer(inputSize)
            // Only the two model calls are timed; decoding and buffer conversion are excluded.
            val inferStartTime = SystemClock.uptimeMillis()
            interpreter?.d(inputBuffer, outputBuffer.buffer)
            neuropilotInterpreter?.e(inputBuffer, outputBuffer.buffer)
            val inferTime = SystemClock.uptimeMillis() - inferStartTime
            bitmap.recycle()
            val outputBufferResult = outputBuffer.intArray.toList()
            outputBuffer.buffer.flip()
            // Indices 0 to 4 are the warm-up images, so their time and output are dropped.
            if (index >= 5) {
                val bitmapPixels = SuperResolutionBench
                    .toArgbPixels(outputBufferResult, outputSize)
                val outputBitmap = Bitmap.createBitmap(
                    bitmapPixels,
                    outputSize,
                    outputSize,
                    Bitmap.Config.ARGB_8888
                )
                val (psnr, ssim) = SuperResolutionBench.computeMetrics(outputBitmap, image)
                results.add(SuperResolutionResult(image, inferTime, outputBitmap, psnr, ssim))
                if (reportProgress) {
                    // 只有第一个 batchInferer 向 UI 报告进度
                    inferProgress.postValue((index + 1) / images.size.toFloat() * 100)
                }
            }
        }
    }

    fun setCancelled(value: Boolean) {
        cancelled = value
    }

    fun getResults(): List<SuperResolutionResult> {
        return results
    }
}
