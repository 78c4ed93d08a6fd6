/*
 * Runs the FaceNet benchmark with a TensorFlow Lite interpreter, one image per inference. setup
 * must run first: it builds a cancellable four-thread interpreter from the model file and reads
 * the input side length and embedding length from tensor 0's shapes. run then scales, normalizes
 * and infers each image, and records its embedding with its own timing. fps and the evaluation
 * come from those records, and reset closes and drops the interpreter.
 */
package app.facenet.tflite

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.annotation.WorkerThread
import app.facenet.FaceNetBenchmark
import app.facenet.FaceNetResult
import reflectutil.Logger
import app.util.logDefault
import app.util.toNormalizedRgbBuffer
import bench.base.BenchTask
import java.io.File
import java.io.FileInputStream
import org.tensorflow.lite.Interpreter

class FaceNetTfliteTask : FaceNetBenchmark() {
    override val modelPath: String = BenchTask.resolvePath("facenet.tflite")

    /**
     * Set in setup and cleared in reset; run uses it with !!, so it throws if setup has not run.
     */
    private var interpreter: Interpreter? = null
    /**
     * Side length of the square input, from shape index 1, e.g. 160 for a [1, 160, 160, 3] shape.
     */
    private var inputSize: Int = 0
    private var outputSize: Int = 0

    /**
     * 模型推断
     */
    @WorkerThread
    override fun run() {
        // Incremented before the checks, so after the k-th image progress is k / expectedCount.
        var index = 0
        for (path in imagePaths) {
            index++
            if (isStopped()) {
                // A stop returns without evaluating, while an interrupt breaks out and still
                // evaluates the images done so far.
                interpreter?.setCancelled(true)
                return
            }
            if (isInterrupted()) {
                logDefault("打断推断过程")
                interpreter?.setCancelled(true)
                break
            }
            val bitmap = FileInputStream(path).use { BitmapFactory.decodeStream(it) }
            // Scales with filtering to a square inputSize, ignoring the aspect ratio.
            val warpedBitmap = Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true)
            val tensorImage = warpedBitmap.toNormalizedRgbBuffer(inputSize, 127.5f, 127.5f, 127.5f, 128f)

            // A batch of one, so outputData[0] receives this image's embedding.
            val outputData = Array(1) { FloatArray(outputSize) }
            val start = SystemClock.uptimeMillis()
            interpreter!!.run(tensorImage, outputData)
            val runtime = SystemClock.uptimeMillis() - start
            // Only the scaled copy is recycled here.
            warpedBitmap.recycle()

            mutableResults.add(
                FaceNetResult(
                    outputData[0],
                    path,
                    runtime
                )
            )
            progressLiveData.postValue(index.toFloat() / expectedCount.toFloat() * 100f)
        }

        val resultsByName = mutableResults.associateBy {
            it.imagePath.substringAfterLast(File.separator)
        }

        Logger.e("fzp", "resultSize: " + mutableResults.size)
        // fps uses the summed per-image times; e.g. 20 images totalling 400 ms gives 50.
        val time = mutableResults.map {
            it.inferTime
        }.sum()
        fps = 1000f * mutableResults.size / time

        evaluate(resultsByName)
    }

    @WorkerThread
    override fun setup() {
        interpreter = Interpreter(
            File(modelPath),
            Interpreter.Options().apply {
                setNumThreads(4)
                // Needed for the setCancelled calls in run to take effect.
                setCancellable(true)
            })

        val inputShape = interpreter!!.getInputTensor(0).shape()
        val outputShape = interpreter!!.getOutputTensor(0).shape()

        Logger.e("fzp", "inputShape: " + inputShape.joinToString())
        Logger.e("fzp", "inputDataType: " + interpreter!!.getInputTensor(0).dataType())
        Logger.e("fzp", "outputShape: " + outputShape.joinToString())
        Logger.e("fzp", "outputDataType: " + interpreter!!.getOutputTensor(0).dataType())

        inputSize = inputShape[1]
        // Embedding length read from output shape index 1.
        outputSize = outputShape[1]

        result.runMode = 1
    }

    override fun reset() {
        super.reset()
        interpreter?.close()
        interpreter = null
    }
}
