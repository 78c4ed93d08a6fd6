/*
 * Runs the ResNet benchmark through EdenBridge.runGreedy, with outputs in a plain byte array.
 * setup opens the bridge, and execute times one native call over the batch. consumeOutputs turns
 * each 4000-byte slice into labels and a rank, and reset closes and then releases the bridge.
 */
package app.inference2

import android.os.SystemClock
import app.classify.ClassifierBenchTask
import app.classify.ClassifierInferResult
import com.talrobex.dorvizo.ai.model.EdenBridge
import reflectutil.Logger
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class EdenResnetTask : ResnetInferenceTask<ByteArray>() {

    override fun execute(inputs: ByteArray, size: Int): Pair<Long, ByteArray> {
        val outputs = ByteArray(size * 4000)
        // The start time is taken before the log call, so the logging falls inside the measured
        // time.
        val startTime = SystemClock.uptimeMillis()
        Logger.e("fzp", "eden run resnet: inputSize: ${inputs.size}, outputSize: ${outputs.size}")
        val success = EdenBridge.runGreedy(inputs, outputs, inputs.size, outputs.size, size)
        val elapsedTime = SystemClock.uptimeMillis() - startTime
        Logger.e("fzp", "eden resnet execute finished: $success, inferTime: $elapsedTime")
        return elapsedTime to outputs
    }

    override fun consumeOutputs(outputs: ByteArray) {
        for (i in 0 until batchSize) {
            // Each sample's output is 1000 little-endian floats (4000 bytes)
            val buffer = ByteArray(4000)
            // Sample i starts at byte i * 4000; for example, sample 2 starts at 8000.
            System.arraycopy(outputs, i * buffer.size, buffer, 0, buffer.size)
            val floatBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
            val floatArray = FloatArray(1000) { floatBuffer.float }
            // The top five output indices mapped to label text, best first, which findRank then
            // checks against the expected label.
            val topK = ClassifierBenchTask.topFiveIndices(floatArray).map { labels[it] }
            val path = imagePaths[i]
            mutableResults.add(ClassifierInferResult(topK, inferTime / 5, path, findRank(path, topK)))
            progressLiveData.postValue((i + 1).toFloat() / expectedCount * 100)
        }
    }

    override fun setup() {
        if (EdenBridge.init()) {
            // Runs only when init returns true.
            EdenBridge.open(File(modelPath).readBytes(), 1, batchSize)
            Logger.e(
                "fzp", "eden resnet inputSize: " +
                        "${EdenBridge.getInputSize()}"
            )
            Logger.e(
                "fzp", "eden resnet outputSize: " +
                        "${EdenBridge.getOutputSize()}"
            )
        }
    }

    override fun reset() {
        // The base reset runs before the bridge is closed and released.
        super.reset()
        EdenBridge.close()
        EdenBridge.release()
    }
}
