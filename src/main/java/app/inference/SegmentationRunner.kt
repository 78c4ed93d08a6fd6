/*
 * Runs a chained image-segmentation benchmark. loadModels builds a model pair from each of two
 * file paths and sizes shared direct buffers from the input size. runInference then handles each
 * image in turn: it decodes it, scales it to a square and converts it to an RGB buffer. It feeds
 * that buffer to the segmentor, feeds the segmentor's output buffer to the post-processor, and
 * times those calls. From the sixth image onward it turns the post-processor output into a
 * BokehResult. Call loadModels first, then runInference, then getResults and close; setCancelled
 * may be called from another thread to stop the loop between images.
 */
package app.inference

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import app.bench.bokeh.BokehBenchmark
import app.bench.bokeh.BokehResult
import app.bench.bokeh.MaskValue
import app.modelload.createModelPair
import app.util.toRgbBuffer
import com.mediatek.neuropilot.c_2
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class SegmentationRunner(
    private val modelFilePath: String,
    private val postModelFilePath: String,
    private val images: List<String>,
    private val inferProgress: MutableLiveData<Float>,
    private val showProgress: Boolean
) {
    /**
     * Each path yields a pair: the first element goes to the plain field and the second to the S
     * field, and runInference calls whichever of them are non-null.
     */
    private var segmentor: c_2? = null
    private var segmentorS: com.mediatek.neuropilot_S.c_2? = null
    private var postProcessor: c_2? = null
    private var postProcessorS: com.mediatek.neuropilot_S.c_2? = null
    private val results = mutableListOf<BokehResult>()
    private var imageSize: Int = 0
    /**
     * Left unset when neither segmentor is loaded, so runInference needs at least one of them.
     */
    private lateinit var segmentationMasks: ByteBuffer
    private lateinit var postMasks: ByteBuffer

    @Volatile
    private var cancelled = false

    fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    fun loadModels() {
        val modelPair = createModelPair(modelFilePath)
        val postModelPair = createModelPair(postModelFilePath)
        segmentor = modelPair.first
        segmentorS = modelPair.second
        postProcessor = postModelPair.first
        postProcessorS = postModelPair.second
        if (segmentorS != null) {
            this.imageSize = segmentorS!!.b(0).r().get(1)
            this.segmentationMasks = ByteBuffer.allocateDirect(1 * imageSize * imageSize * 21).apply {
                order(ByteOrder.nativeOrder())
                rewind()
            }
            this.postMasks = ByteBuffer.allocateDirect(1 * imageSize * imageSize * 8).apply {
                order(ByteOrder.nativeOrder())
                rewind()
            }
        }
        // If both segmentors are present, this block runs last, so its size and buffers are the
        // ones used.
        if (segmentor != null) {
            this.imageSize = segmentor!!.b(0).n().get(1)
            // 21 bytes per pixel of the square input.
            this.segmentationMasks = ByteBuffer.allocateDirect(1 * imageSize * imageSize * 21).apply {
                order(ByteOrder.nativeOrder())
                rewind()
            }
            // 8 bytes per pixel, so createResult reads exactly one long per pixel; for imageSize
            // 256 that is 524288 bytes, or 65536 longs.
            this.postMasks = ByteBuffer.allocateDirect(1 * imageSize * imageSize * 8).apply {
                order(ByteOrder.nativeOrder())
                rewind()
            }
        }
    }

    fun runInference() {
        var count = 0
        // The return below is a non-local return out of runInference, so cancelling skips every
        // remaining image.
        images.forEach { imagePath ->
            ++count
            if (cancelled) {
                return
            }
            val decode = FileInputStream(imagePath).use { BitmapFactory.decodeStream(it) }
            val scaledBitmap = Bitmap.createScaledBitmap(decode, imageSize, imageSize, true)
            val bitmapBuffer = scaledBitmap.toRgbBuffer(imageSize)
            // Rewinding before each image makes every run write from the start of the shared
            // buffers.
            segmentationMasks.rewind()
            postMasks.rewind()
            // The measured time covers only the model calls, not decoding or scaling.
            val start = SystemClock.uptimeMillis()
            segmentor?.d(bitmapBuffer, segmentationMasks)
            postProcessor?.d(segmentationMasks, postMasks)
            segmentorS?.e(bitmapBuffer, segmentationMasks)
            postProcessorS?.e(segmentationMasks, postMasks)
            val infTime = SystemClock.uptimeMillis() - start
            // Sets position back to zero so createResult reads from the first pixel; the limit
            // becomes the position the writes left.
            postMasks.flip()
            // Results of the first five images are discarded
            if (count <= 5) {
                decode.recycle()
                scaledBitmap.recycle()
            } else {
                if (showProgress) {
                    // For example, with 10 images the sixth posts 60.0.
                    inferProgress.postValue(count.toFloat() / images.size.toFloat() * 100.0f)
                }
                // Must run before recycle, because getPixel on a recycled bitmap throws.
                val bokehResult = createResult(postMasks, scaledBitmap, imagePath, imageSize, infTime)
                decode.recycle()
                scaledBitmap.recycle()
                results.add(bokehResult)
            }

        }
    }

    fun close() {
        segmentor?.close()
        segmentorS?.close()
        postProcessor?.close()
        postProcessorS?.close()
    }

    private fun createResult(
        buffer: ByteBuffer,
        bitmap: Bitmap,
        imagePath: String,
        size: Int,
        inferTime: Long
    ): BokehResult {
        // One long per pixel; non-zero entries are kept with the pixel's color
        val values = mutableListOf<MaskValue>()
        // Reads row by row, so the buffer is taken as row-major with x varying fastest.
        for (y in 0 until size) {
            for (x in 0 until size) {
                val mask = buffer.getLong().toInt()
                if (mask != 0) {
                    val color: Int = bitmap.getPixel(x, y)
                    values.add(MaskValue(x, y, color))
                }
            }
        }

        // A path with no separator is kept whole.
        val fileName = imagePath.substringAfterLast(File.separator)
        return BokehBenchmark.process(bitmap, fileName, values, size, inferTime)
    }

    /**
     * Returns the live list, which keeps growing if runInference is called again.
     */
    fun getResults(): List<BokehResult> = results
}
