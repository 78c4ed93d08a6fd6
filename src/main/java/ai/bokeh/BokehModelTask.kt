/*
 * Packs a batch of images into one input buffer, runs a subclass's inference on it, and turns each
 * image's score grid into a BokehResult. run drives the order: fillInputData decodes every path in
 * imagePaths, scales it to 512×512 and writes planar RGB bytes back to back; runInference returns
 * elapsed milliseconds with raw output; processOutputs then builds results, and the shown
 * subclasses do so through buildResult into mutableResults. fps and finishBenchmark follow only
 * after all results exist.
 */
package ai.bokeh

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.bench.bokeh.BokehBenchmark
import app.bench.bokeh.BokehResult
import app.bench.bokeh.MaskValue
import app.util.toPlanarRgbBytes
import bench.base.BenchTask
import java.io.File
import java.io.FileInputStream

sealed class BokehModelTask<T> : BokehBenchmark() {
    override val modelPath: String = BenchTask.resolvePath("deeplabv3.nnc")
    private val batchSize = expectedCount

    private fun fillInputData(): ByteArray {
        // Each image takes 512 * 512 * 3 = 786,432 bytes, so a batch of 4 needs 3,145,728.
        val inputSize = 512 * 512 * 3
        val inputData = ByteArray(batchSize * inputSize)

        imagePaths.forEachIndexed { index, path ->
            val bitmap = FileInputStream(path).use { BitmapFactory.decodeStream(it) }
            val bm = Bitmap.createScaledBitmap(bitmap, 512, 512, false)
            val pixels = bm.toPlanarRgbBytes(512, 3)
            System.arraycopy(pixels, 0, inputData, index * pixels.size, pixels.size)
            bm.recycle()
        }

        return inputData
    }

    override fun run() {
        val (inferTime, outputs) = runInference(fillInputData(), batchSize)
        processOutputs(outputs, inferTime)
        // Results per second from the whole-batch time, e.g. 4 results in 200 ms gives 4 * 1000 /
        // 200 = 20.
        fps = mutableResults.size * 1000.0f / inferTime
        finishBenchmark()
    }

    abstract fun runInference(inputs: ByteArray, batchSize: Int): Pair<Long, T>

    protected abstract fun processOutputs(outputs: T, inferTime: Long)

    /**
     * data is a row-major maskSize × maskSize score grid; sourceImage must be at least maskSize
     * pixels wide and tall.
     */
    protected fun buildResult(data: FloatArray, maskSize: Int, sourceImage: Bitmap, imagePath: String, inferTime: Long): BokehResult {
        //把数据变成 BokehResult
        val mask = mutableListOf<MaskValue>()

        for (i in 0 until maskSize) {
            for (j in 0 until maskSize) {
                // Row-major lookup: with maskSize 512, index 1030 is row i = 2, column j = 6,
                // stored as MaskValue(6, 2, pixel) since x comes first.
                if (data[i * maskSize + j] > 0.0f) {
                    mask.add(MaskValue(j, i, sourceImage.getPixel(j, i)))
                }
            }
        }
        // Only the file name after the last separator is passed on.
        return BokehBenchmark.process(
            sourceImage,
            imagePath.substringAfterLast(File.separator),
            mask,
            maskSize,
            inferTime = inferTime
        )
    }

    fun getBatchSize() = batchSize
}
