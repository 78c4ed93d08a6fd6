/*
 * Shared run flow for the engine-specific FaceNet runners. `run` packs every image into one input
 * array and passes it with the batch size to the subclass's `infer`. `parseOutputs` fills
 * `mutableResults`, then fps is derived and `evaluate` scores the embeddings by file name. Being
 * sealed, it allows subclasses only in this package and module.
 */
package app.facenet.engine

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.facenet.FaceNetBenchmark
import app.util.toPlanarRgbBytes
import bench.base.BenchTask
import java.io.File
import java.io.FileInputStream

sealed class FaceNetRunner<T> : FaceNetBenchmark() {

    /**
     * Equals `expectedCount` (214), so the whole image set goes through a single `infer` call.
     */
    val batchSize = expectedCount

    override val modelPath: String = BenchTask.resolvePath("facenet.nnc")

    override fun run() {
        val (inferTime, output) = infer(loadInputBuffer(), batchSize)
        parseOutputs(output, inferTime)
        // Uses the time of the single batch call, e.g. 214 results in 500 ms gives 428. A zero
        // time yields Infinity.
        fps = mutableResults.size * 1000f / inferTime
        // Keys drop the directory so they match the bare names in pairs.txt; a repeated file name
        // keeps the last result.
        evaluate(mutableResults.associateBy {
            it.imagePath.substringAfterLast(File.separator)
        })
    }

    // Scales every image to 160x160 and packs the 3-channel bytes one image after another.
    private fun loadInputBuffer(): ByteArray {
        val buffer = ByteArray(160 * 160 * 3 * batchSize)
        imagePaths.forEachIndexed { index, path ->
            val bitmap = Bitmap.createScaledBitmap(FileInputStream(path).use { BitmapFactory.decodeStream(it) }, 160, 160, false)
            val data = bitmap.toPlanarRgbBytes(160, 3)
            // Image i is written at offset `data.size * i`, so the buffer holds images back to
            // back in `imagePaths` order.
            System.arraycopy(data, 0, buffer, data.size * index, data.size)
            bitmap.recycle()
        }
        return buffer
    }

    abstract fun infer(inputs: ByteArray, batch: Int): Pair<Long, T>

    abstract fun parseOutputs(outputs: T, inferTime: Long)
}
