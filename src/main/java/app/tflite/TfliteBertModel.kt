/*
 * Answers questions with mobile_bert.tflite on TensorFlow Lite. Setup builds a cancellable
 * four-thread Interpreter and logs tensor shapes. answerQuestion copies a converted feature into
 * 1x384 arrays, runs it and passes the logits to findBestAnswer. Reset closes the interpreter.
 * Subclasses install their own interpreter via setInterpreter, and onCancelled stops whichever one
 * is set.
 */
package app.tflite

import android.os.SystemClock
import reflectutil.Logger
import app.util.logDefault
import bench.base.BenchTask
import java.io.File
import org.tensorflow.lite.Interpreter
import qa.bert.Answer
import qa.bert.BertQaTask

open class TfliteBertModel : BertQaTask() {

    override val modelPath = BenchTask.resolvePath("mobile_bert.tflite")
    private var interpreter: Interpreter? = null

    /**
     * Lets a subclass install an interpreter built with other options; reset and onCancelled then
     * act on that one.
     */
    protected fun setInterpreter(interpreter: Interpreter?) {
        this.interpreter = interpreter
    }

    override fun onCancelled() {
        interpreter?.setCancelled(true) // false 只是不影响当前的执行，等run完再释放；ture 停止当前执行的run
    }

    override fun setup() {
        logDefault("TensorFlowBert  loadModel()")
        val modelFile = File(modelPath)
        val options = Interpreter.Options().apply {
            setNumThreads(4)
            // setCancelled in onCancelled only works on an interpreter created with this flag.
            setCancellable(true)
        }
        interpreter = Interpreter(modelFile, options)
        val inputShape = interpreter!!.getInputTensor(0).shape()
        val outputShape = interpreter!!.getOutputTensor(0).shape()
        Logger.e(
            "bench",
            "inputShape: ${
                inputShape.joinToString()
            }"
        )
        Logger.e("bench", "inputDataType: ${interpreter!!.getInputTensor(0).dataType()}")
        Logger.e(
            "bench",
            "outputShape: ${
                outputShape.joinToString()
            }"
        )
        Logger.e("bench", "outputDataType: ${interpreter!!.getOutputTensor(0).dataType()}")
        result.runMode = 1
    }

    override fun reset() {
        logDefault("TensorFlowBert release")
        super.reset()
        interpreter?.close()
        // Nulling the interpreter after close makes onCancelled and a second reset do nothing
        // rather than touch a closed interpreter.
        interpreter = null
    }

    override fun answerQuestion(query: String, context: String, id: String): Answer? {
        logDefault("TensorFlowBert  bert id=$id")
        val feature = featureConverter.convert(query.replace("-", " "), context.replace("-", " "))
        // The sequence length is fixed at 384, so each feature array must hold at least 384
        // entries for the copy loop.
        val inputIds = Array(1) { IntArray(384) }
        val inputMask = Array(1) { IntArray(384) }
        val segmentIds = Array(1) { IntArray(384) }
        val startLogits = Array(1) { FloatArray(384) }
        val endLogits = Array(1) { FloatArray(384) }

        for (i in 0 until 384) {
            inputIds[0][i] = feature.inputIds[i]
            inputMask[0][i] = feature.inputMask[i]
            segmentIds[0][i] = feature.segmentIds[i]
        }
        // Array order gives input tensor indices 0, 1 and 2. In the output map, key 0 fills
        // startLogits and key 1 fills endLogits, whatever order they are listed in.
        val inputArray = arrayOf(inputIds, inputMask, segmentIds)

        // Run inference
        val outputMap = mapOf(
            1 to endLogits,
            0 to startLogits
        )
        val startTime = SystemClock.uptimeMillis()
        // Throws if setup has not run or if reset has already nulled the interpreter.
        interpreter!!.runForMultipleInputsOutputs(inputArray, outputMap)
        val inferenceTime = SystemClock.uptimeMillis() - startTime
        return findBestAnswer(startLogits[0], endLogits[0], feature, inferenceTime, id)
    }

}
