/*
 * Answers questions with the ZALRONIAManager runtime. Setup caches the input and output tensor
 * names. Each answer converts the text to a feature, loads its three integer arrays as floats,
 * times a synchronous run and passes the start and end logits to findBestAnswer.
 */
package app.bert

import android.os.SystemClock
import reflectutil.Logger
import app.util.splitFloatArray
import com.qualcomm.qti.zalronia.ZALRONIAManager
import qa.bert.Answer

class ZalroniaBertModel : BertModelBase() {

    private lateinit var outputTensorNames: Array<String>
    private lateinit var inputNames: Array<String>

    override fun setup() {
        super.setup()
        Logger.e("bench", modelPath)
        outputTensorNames = ZALRONIAManager.getOutputTensorNames()
        Logger.e(
            "bench",
            "output names: ${
                outputTensorNames.joinToString()
            }"
        )
        inputNames = ZALRONIAManager.getInputTensorNames()
        Logger.e(
            "bench",
            "input names: ${
                inputNames.joinToString(
                    ", "
                )
            }"
        )
        // Tags results as runMode 3; the TFLite CPU and GPU tasks use 1 and 2.
        result.runMode = 3
    }

    override fun onCancelled() {
        // TODO ZalroniaBridge 没实现该接口
    }

    override fun answerQuestion(query: String, context: String, id: String): Answer? {
        val feature = featureConverter.convert(query.replace("-", " "), context.replace("-", " "))
        // Inputs are matched by position, so the first three input names must be ids, mask and
        // segment ids, in that order.
        val inputMaps = hashMapOf(
            inputNames[0] to feature.inputIds.map { it.toFloat() }.toFloatArray(),
            inputNames[1] to feature.inputMask.map { it.toFloat() }.toFloatArray(),
            inputNames[2] to feature.segmentIds.map { it.toFloat() }.toFloatArray()
        )
        ZALRONIAManager.loadBatchData(inputMaps, 0, zalroniaBridge.batchSize)

        // The measured time covers only executeSync, not loading inputs or reading outputs.
        val startTime = SystemClock.uptimeMillis()
        ZALRONIAManager.executeSync()
        val inferenceTime = SystemClock.uptimeMillis() - startTime
        // When no output is returned, the answer is null and findBestAnswer is skipped.
        val output = zalroniaBridge.getOutputSync(0) ?: return null

        // With one output tensor, start and end come from splitFloatArray with 384. Otherwise the
        // second name gives the start logits and the first the end logits.
        val (lastLayerStart, lastLayerEnd) = if (outputTensorNames.size == 1) {
            val logits = output[outputTensorNames[0]]!!
            splitFloatArray(logits, 384).let { (s, e) -> s to e }
        } else {
            val layerStart = output[outputTensorNames[1]]!!
            val layerEnd = output[outputTensorNames[0]]!!
            layerStart to layerEnd
        }

        return findBestAnswer(lastLayerStart, lastLayerEnd, feature, inferenceTime, id)
    }
}
