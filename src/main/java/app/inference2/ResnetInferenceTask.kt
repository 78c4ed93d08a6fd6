/*
 * Shared ResNet-50 pipeline: packs the image set into one byte buffer, passes it to the subclass's
 * execute, and derives timing, fps and accuracy from what consumeOutputs adds.
 */
package app.inference2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.classify.ClassifierBenchTask
import app.util.toPlanarRgbBytes
import bench.base.BenchTask
import java.io.FileInputStream

sealed class ResnetInferenceTask<T> : ClassifierBenchTask() {

    /**
     * Equal to expectedCount, so one native call covers all 100 images.
     */
    val batchSize: Int = expectedCount

    override val modelPath: String = BenchTask.resolvePath("resnet50.nnc")

    abstract fun execute(inputs: ByteArray, size: Int): Pair<Long, T>

    abstract fun consumeOutputs(outputs: T)

    private fun buildInputBuffer(): ByteArray {
        // One 224x224 image with 3 channels per sample
        val inputBuffer = ByteArray(batchSize * 224 * 224 * 3)
        imagePaths.forEachIndexed { index, path ->
            val bitmap = FileInputStream(path).use { BitmapFactory.decodeStream(it) }
            val resized = Bitmap.createScaledBitmap(bitmap, 224, 224, false)
            val planarBytes = resized.toPlanarRgbBytes(224, 3)
            System.arraycopy(planarBytes, 0, inputBuffer, index * planarBytes.size, planarBytes.size)
            resized.recycle()
        }
        return inputBuffer
    }

    override fun run() {
        // consumeOutputs must fill mutableResults before fps and accuracy read it.
        val result = execute(buildInputBuffer(), batchSize)
        inferTime = result.first.toFloat()
        consumeOutputs(result.second)
        // Results per second from total milliseconds; for example, 100 results in 2000 ms give 50.
        // computeAccuracy copies fps into result, so fps must be set first.
        fps = mutableResults.size * 1000f / result.first
        computeAccuracy()
    }
}
