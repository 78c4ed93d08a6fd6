/*
 * Classifies each image in imagePaths with a TensorFlow Lite interpreter and collects per-image
 * timing, top-five labels and rank. setup() must run before run(), because it builds the
 * interpreter and fills the lateinit buffers that run() uses. Each image is cropped, resized,
 * converted to a float buffer and passed to the interpreter, and the output probabilities are
 * mapped to labels. After the loop, total time, fps and accuracy are computed; reset() closes the
 * interpreter.
 */
package app.tflite2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.annotation.WorkerThread
import app.classify.ClassifierBenchTask
import app.classify.ClassifierInferResult
import app.classify.ClassifierRecognition
import app.util.logDefault
import app.util.toNormalizedBgrBuffer
import bench.base.BenchTask
import java.io.File
import java.io.FileInputStream
import java.util.PriorityQueue
import kotlin.math.min
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.TensorProcessor
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.image.ops.ResizeWithCropOrPadOp
import org.tensorflow.lite.support.label.TensorLabel
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

open class TensorFlowClassifier :
  ClassifierBenchTask() {
  override val modelPath = BenchTask.resolvePath("resnet50.tflite")

  private var interpreter: Interpreter? = null
  private var inputSize = 0
  private lateinit var inputImageBuffer: TensorImage
  private lateinit var outputBuffer: TensorBuffer
  private lateinit var outputProcessor: TensorProcessor

  @WorkerThread
  override fun setup() {
    val modelFile = File(modelPath)
    // setCancellable(true) is what allows the setCancelled(true) calls in run() to take effect.
    val interpreter = Interpreter(modelFile, Interpreter.Options().apply {
      setNumThreads(4)
      setUseNNAPI(true)
      setCancellable(true)
    })
    this.interpreter = interpreter

    val inputShape: IntArray = interpreter.getInputTensor(0).shape()
    val inputDataType: DataType = interpreter.getInputTensor(0).dataType()
    // The second dimension of the input shape is used as both width and height, so the model is
    // assumed to take square input.
    inputSize = inputShape[1]
    inputImageBuffer = TensorImage(inputDataType)

    val probabilityShape: IntArray = interpreter.getOutputTensor(0).shape()
    val probabilityDataType: DataType = interpreter.getOutputTensor(0).dataType()

    outputBuffer = TensorBuffer.createFixedSize(probabilityShape, probabilityDataType)

    // A mean of 0 and std of 1 computes (x - 0) / 1, so the probabilities pass through unchanged.
    outputProcessor =
      TensorProcessor.Builder().add(NormalizeOp(PROBABILITY_MEAN, PROBABILITY_STD)).build()

    result.runMode = 1
  }

  override fun reset() {
    super.reset()
    interpreter?.close()
    interpreter = null
  }

  @WorkerThread
  override fun run() {
    for ((index, imagePath) in imagePaths.withIndex()) {
      // Stopping returns without computing totals, while an interruption breaks out and still
      // summarizes the images done so far.
      if (isStopped()) {
        interpreter?.setCancelled(true)
        return
      } else if (isInterrupted()) {
        logDefault("打断推断过程")
        interpreter?.setCancelled(true)
        // stop inferring but still summarize the results collected so far
        break
      }
      val loadedBitmap = FileInputStream(imagePath).use { BitmapFactory.decodeStream(it) }
      val preProcessBitmap: Bitmap = preprocess(loadedBitmap)
        .bitmap
      val floatData =
        preProcessBitmap.toNormalizedBgrBuffer(
          inputSize,
          103.939f,
          116.779f,
          123.68f,
          1f
        )
      val start = SystemClock.uptimeMillis()
      logDefault("开始执行 index=$index $imagePath ")
      // rewind() resets the reused output buffer's position to 0 so each image's result is written
      // from the start.
      interpreter!!.run(floatData, outputBuffer.buffer.rewind())
      val elapsedMillis = SystemClock.uptimeMillis() - start
      preProcessBitmap.recycle()

      val labeledProbability = TensorLabel(
        labels,
        outputProcessor.process(outputBuffer)
      ).mapWithFloatValue
      val classifierInferResult =
        buildResults(labeledProbability, imagePath, elapsedMillis)
      mutableResults.add(classifierInferResult)
      // Progress is a percentage of expectedCount; for example, the 3rd image of 10 posts 30.
      progressLiveData.postValue(((index + 1) / expectedCount.toFloat()) * 100)
    }

    inferTime = mutableResults.map { it.inferTime }
      .sum()
    // With 10 images totalling 2000 ms, this gives 10 * 1000 / 2000 = 5 fps; with no results, it
    // divides zero by zero.
    fps = mutableResults.size * 1000 / inferTime
    logDefault("TensorFlowClassifier inferTime=$inferTime fps=$fps")

    computeAccuracy()
  }

  private fun buildResults(
    labeledProbability: Map<String, Float>,
    imagePath: String,
    elapsedMillis: Long
  ): ClassifierInferResult {
    // The queue holds every label ordered by compareScores, highest confidence first, and the loop
    // below polls at most five. Labels with equal scores come out in no fixed order.
    val recognitions =
      PriorityQueue(5) { o1: ClassifierRecognition, o2: ClassifierRecognition ->
        compareScores(o1, o2)
      }
    for (entry in labeledProbability.entries) {
      val (key, value) = entry
      recognitions.add(ClassifierRecognition(0, key, value))
    }
    val recognitionsList: MutableList<ClassifierRecognition> = ArrayList()
    val recognitionsSize = recognitions.size.coerceAtMost(5)
    for (i in 0 until recognitionsSize) recognitionsList.add(recognitions.poll()!!)
    val topTitle = recognitionsList.map { it.title }
    return ClassifierInferResult(
      topTitle,
      elapsedMillis.toFloat(),
      imagePath,
      findRank(imagePath, recognitionsList.map { it.title })
    )
  }

  // highest confidence first
  private fun compareScores(o1: ClassifierRecognition, o2: ClassifierRecognition) =
    o2.confidence.compareTo(o1.confidence)

  private fun preprocess(bitmap: Bitmap): TensorImage {
    inputImageBuffer.load(bitmap)
    // The image is cropped to a square of its shorter side, then scaled; for example, 640x480
    // becomes 480x480, then inputSize by inputSize.
    val cropSize = min(bitmap.width, bitmap.height)
    val imageProcessor: ImageProcessor =
      ImageProcessor.Builder()
        .add(ResizeWithCropOrPadOp(cropSize, cropSize))
        .add(
          ResizeOp(
            inputSize, inputSize, ResizeOp.ResizeMethod.NEAREST_NEIGHBOR
          )
        )
        .build()
    // Processing reads from the shared inputImageBuffer, so this is not meant for concurrent
    // calls.
    return imageProcessor.process(inputImageBuffer)
  }

  companion object {
    private const val PROBABILITY_MEAN = 0.0f
    private const val PROBABILITY_STD = 1.0f
  }
}
