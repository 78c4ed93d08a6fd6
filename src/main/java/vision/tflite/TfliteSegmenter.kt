/*
 * Runs the deeplabv3 segmentation benchmark with a TensorFlow Lite Interpreter, one image per
 * call. setup() must run before run(): it builds the interpreter, reads the square input size from
 * the model and allocates the output buffer that every inference reuses. run() scales each image,
 * times interpreter.run alone, turns the mask into a BokehResult and posts progress, then derives
 * fps from the summed inference times. reset() closes and drops the interpreter.
 */
package vision.tflite

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.core.graphics.scale
import app.bench.bokeh.BokehBenchmark
import app.bench.bokeh.BokehResult
import app.bench.bokeh.MaskValue
import app.util.logDefault
import app.util.toRgbBytes
import bench.base.BenchTask
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter

open class TfliteSegmenter : BokehBenchmark() {

    private var interpreter: Interpreter? = null

    private var imageSize: Int = 0

    override val modelPath: String = BenchTask.resolvePath("deeplabv3.tflite")

    private lateinit var segmentationMasks: ByteBuffer

    private fun buildResult(outputBuffer: ByteBuffer, bitmap: Bitmap, imagePath: String, size: Int, time: Long): BokehResult {
        outputBuffer.rewind()
        val maskValues = mutableListOf<MaskValue>()
        for (y in 0 until size) {
            for (x in 0 until size) {
                // Each pixel owns 4 output bytes and only the first, compared as a signed byte, is
                // tested; with size 4, pixel x 1 y 0 is byte 4.
                if (outputBuffer[(y * size + x) * 4] > 0)
                    maskValues.add(MaskValue(x, y, bitmap.getPixel(x, y)))
            }
        }
        return BokehBenchmark.process(bitmap, imagePath.substringAfterLast(File.separator), maskValues, size, time)
    }

    override fun run() {
        var count = 0
        for (imagePath in imagePaths) {
            ++count
            if (isStopped()) {
                // setCancelled works because setup enabled setCancellable. A stop returns without
                // finishBenchmark, while an interruption breaks and still finishes with the
                // results so far.
                interpreter?.setCancelled(true)
                return
            }
            if (isInterrupted()) {
                logDefault("打断推断过程")
                interpreter?.setCancelled(true)
                break
            }
            // With no interpreter, because setup did not run or reset already closed it, the loop
            // ends and finishBenchmark runs on what exists.
            if (interpreter == null) break
            val bitmap = FileInputStream(imagePath).use { BitmapFactory.decodeStream(it) }
            val inputBitmap = bitmap.scale(imageSize, imageSize)
            val inputBuffer = inputBitmap.toRgbBytes(imageSize)
            val startTime = SystemClock.uptimeMillis()
            // The shared output buffer is overwritten by each call, so buildResult must read it
            // before the next image.
            interpreter!!.run(inputBuffer, segmentationMasks)
            val time = SystemClock.uptimeMillis() - startTime
            val bokehResult = buildResult(segmentationMasks, inputBitmap, imagePath, imageSize, time)
            // Both bitmaps are recycled only after buildResult has read their pixels.
            bitmap.recycle()
            inputBitmap.recycle()
            mutableResults.add(bokehResult)
            progressLiveData.postValue(count.toFloat() / expectedCount * 100)
        }
        // Three results taking 150 ms in total give 20 fps; with no results this is 0f/0 and gives
        // NaN.
        fps = mutableResults.size * 1000f / mutableResults.map { it.inferTime }.sum()
        finishBenchmark()
    }

    override fun setup() {
        val model = File(modelPath)
        interpreter = Interpreter(model, Interpreter.Options().apply {
            setNumThreads(4)
            setCancellable(true)
        })
        // Index 1 of the input shape is taken as the side length of the square input.
        imageSize = interpreter?.getInputTensor(0)?.shape()!![1]
        // Four bytes per pixel for one image: size 4 allocates 64 bytes, in native order for the
        // interpreter.
        segmentationMasks = ByteBuffer.allocateDirect(1 * imageSize * imageSize * 4)
        segmentationMasks.order(ByteOrder.nativeOrder())
        segmentationMasks.rewind()
        result.runMode = 1
    }

    override fun reset() {
        super.reset()
        // Setting the field to null makes a later run() stop at its null check instead of using a
        // closed interpreter.
        interpreter?.close()
        interpreter = null
    }

}
