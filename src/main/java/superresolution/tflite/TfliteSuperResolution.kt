/*
 * Benchmarks super-resolution with a TensorFlow Lite interpreter, one image at a time. setup
 * builds a cancellable four-thread interpreter, reads the input and output side lengths from the
 * tensor shapes and allocates a reusable output buffer. run decodes, normalizes and infers each
 * image, then rebuilds the output bitmap, scores it and records its time. reset closes the
 * interpreter, and run depends on setup having created both the interpreter and the buffer.
 */
package superresolution.tflite

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import reflectutil.Logger
import app.superres.SuperResolutionBench
import app.superres.SuperResolutionResult
import app.util.logDefault
import app.util.toNormalizedRgbBuffer
import bench.base.BenchTask
import java.io.File
import java.io.FileInputStream
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

class TfliteSuperResolution : SuperResolutionBench() {
    override val modelPath = BenchTask.resolvePath("super_resolution.tflite")
    private var interpreter: Interpreter? = null
    private var inputSize = 0
    private var outputSize = 0
    private lateinit var outputBuffer: TensorBuffer

    override fun setup() {
        val model = File(modelPath)
        val options = Interpreter.Options().apply {
            setNumThreads(4)
            setCancellable(true)
        }
        interpreter = Interpreter(model, options)

        val inputShape = interpreter!!.getInputTensor(0).shape()
        val outputShape = interpreter!!.getOutputTensor(0).shape()
        Logger.e("jdoe", "inputShape: ${inputShape.joinToString()}")
        Logger.e("jdoe", "inputDataType: ${interpreter!!.getInputTensor(0).dataType()}")
        Logger.e("jdoe", "outputShape: ${outputShape.joinToString()}")
        Logger.e("jdoe", "outputDataType: ${interpreter!!.getOutputTensor(0).dataType()}")
        // Index 1 of the shape is taken as the square side length; for example, a shape of [1,
        // 224, 224, 3] gives 224.
        inputSize = inputShape[1]
        outputSize = outputShape[1]
        // This one buffer is reused for every image, so each run overwrites the previous output
        // before that output is read.
        outputBuffer = TensorBuffer.createFixedSize(
            intArrayOf(1, outputSize, outputSize, 3),
            interpreter!!.getOutputTensor(0).dataType()
        )

        result.runMode = 1
    }

    override fun run() {
        for ((index, path) in imagePaths.withIndex()) {
            // setCancelled can stop an interpreter call because setup enabled cancellation.
            // Stopping returns without computing fps, while interrupting breaks out and still
            // computes fps from the completed images.
            if (isStopped()) {
                interpreter?.setCancelled(true)
                return
            }
            if (isInterrupted()) {
                logDefault("打断推断过程")
                interpreter?.setCancelled(true)
                break
            }

            val bitmap = FileInputStream(path).use { BitmapFactory.decodeStream(it) }

            val input =
                bitmap.toNormalizedRgbBuffer(inputSize, 0f, 0f,
                    0f,255f
                )

            val startTime = SystemClock.uptimeMillis()
            // Only the interpreter call is timed.
            interpreter!!.run(input, outputBuffer.buffer)
            val inferTime = SystemClock.uptimeMillis() - startTime

            // The float output is multiplied by 255 before being packed into ARGB pixels of
            // outputSize.
            val pixels = outputBuffer.floatArray.map { it * 255 }
            val outputBitmap = Bitmap.createBitmap(
                SuperResolutionBench.toArgbPixels(pixels, outputSize),
                outputSize,
                outputSize,
                Bitmap.Config.ARGB_8888
            )
            val (psnr, ssim) = SuperResolutionBench.computeMetrics(
                outputBitmap,
                path
            )

            // The decoded source bitmap is recycled once its metrics have been computed.
            bitmap.recycle()
            mutableResults.add(
                SuperResolutionResult(
                    imagePath = path,
                    inferTime = inferTime,
                    resultBitmap = outputBitmap,
                    psnr = psnr,
                    ssim = ssim
                )
            )
            progressLiveData.postValue(((index + 1f) / expectedCount) * 100)
        }

        // fps comes from the summed per-image times; for example, 4 images totalling 200 ms give
        // 20.
        val totalInferTime = mutableResults.map { it.inferTime }.sum()
        fps = mutableResults.size * 1000f / totalInferTime
        logDefault("开始save _resultList.size=${mutableResults.size} totalInferTime=$totalInferTime fps=$fps")
        summarizeMetrics()
        logDefault("save完成")
    }

    override fun reset() {
        super.reset()
        interpreter?.close()
        interpreter = null
    }
}
