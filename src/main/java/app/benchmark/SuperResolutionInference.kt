/*
 * Shared batch pipeline for the super-resolution backends. run packs every input image into one
 * byte array and passes it to the subclass's infer. The raw output then goes to postprocess, which
 * must fill mutableResults, because fps and summarizeMetrics are computed from it.
 */
package app.benchmark

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.superres.SuperResolutionBench
import app.util.toPlanarRgbBytes
import bench.base.BenchTask
import java.io.FileInputStream

sealed class SuperResolutionInference<T> : SuperResolutionBench() {
    /**
     * This equals expectedCount, 100, because the base class sets it before this initializer runs.
     * The whole set goes in as one batch.
     */
    protected val batchSize = expectedCount
    override val modelPath: String = BenchTask.resolvePath("super_resolution.nnc")

    /**
     * 预处理图片.
     */
    private fun packInputs(): ByteArray {
        val side = 128
        // Each image takes 3 * 128 * 128 = 49,152 bytes. When toPlanarRgbBytes returns that size,
        // image 2 starts at offset 98,304.
        return ByteArray(3 * side * side * batchSize).also { buf ->
            for (i in 0 until batchSize) {
                // Scaling is done with filtering off.
                val scaled = Bitmap.createScaledBitmap(
                    FileInputStream(imagePaths[i]).use { stream -> BitmapFactory.decodeStream(stream) },
                    side,
                    side,
                    false
                )
                val image = toPlanarRgbBytes(scaled, side, 3)
                System.arraycopy(image, 0, buf, i * image.size, image.size)
                scaled.recycle()
            }
        }
    }

    /**
     * 图片推理.
     *
     * @param inputs 预处理后的模型输入
     * @param batchSize 图片数量
     * @return 推理耗时ms(毫秒), 模型原始输出
     */
    abstract fun infer(inputs: ByteArray, batchSize: Int): Pair<Long, T>

    /**
     * 处理模型输出, 生成每张图片的结果.
     *
     * @param outputs 模型输出
     * @param inferTime 推理耗时ms(毫秒)
     */
    abstract fun postprocess(outputs: T, inferTime: Long)

    override fun run() {
        val (inferTime, outputs) = infer(packInputs(), batchSize)
        postprocess(outputs, inferTime)

        // For example, 100 results in 2000 ms gives 50 fps. The division is done in Float, so an
        // inferTime of 0 gives Infinity rather than an exception.
        fps = 1000f * mutableResults.size / inferTime
        summarizeMetrics()
    }
}
