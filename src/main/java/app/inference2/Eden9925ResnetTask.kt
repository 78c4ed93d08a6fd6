/*
 * Runs the ResNet benchmark through Eden9925Bridge, with native output written into a direct
 * ByteBuffer. setup opens the bridge with the model bytes and batch size, and execute times one
 * native run over the whole batch. consumeOutputs decodes each sample's scores into a
 * ClassifierInferResult, and reset closes and then releases the bridge.
 */
package app.inference2

import android.os.SystemClock
import app.classify.ClassifierBenchTask
import app.classify.ClassifierInferResult
import com.talrobex.dorvizo.ai.model.Eden9925Bridge
import reflectutil.Logger
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Eden9925ResnetTask : ResnetInferenceTask<ByteBuffer>() {

    override fun execute(inputs: ByteArray, size: Int): Pair<Long, ByteBuffer> {
        // Each sample takes 4000 bytes, so a batch of 100 needs 400,000 bytes; a direct buffer
        // lets native code write into it.
        val outputs = ByteBuffer.allocateDirect(size * 4000)
        Logger.e("fzp", "eden9925 run resnet: inputSize: ${inputs.size}, outputSize: ${outputs.capacity()}")
        val startTime = SystemClock.uptimeMillis()
        // The success flag is only logged; the outputs are decoded either way.
        val success = Eden9925Bridge.run(inputs, outputs, inputs.size, outputs.capacity(), size)

        val elapsedTime = SystemClock.uptimeMillis() - startTime

        Logger.e("fzp", "eden9925 resnet execute finished: $success, inferTime: $elapsedTime")
        return elapsedTime to outputs
    }

    override fun consumeOutputs(outputs: ByteBuffer) {
        // Resets the position to 0 so the relative get calls below start at sample 0, each one
        // advancing 4000 bytes.
        outputs.rewind()
        for (i in 0 until batchSize) {
            // Each sample's output is 1000 little-endian floats (4000 bytes)
            val buffer = ByteArray(4000)
            outputs.get(buffer, 0, 4000)
            val floatBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
            val floatArray = FloatArray(1000) { floatBuffer.float }
            val topK = ClassifierBenchTask.topFiveIndices(floatArray).map { labels[it] }
            val path = imagePaths[i]
            mutableResults.add(ClassifierInferResult(topK, inferTime / 5, path, findRank(path, topK)))
            // Progress as a percentage of expectedCount; for example, i = 49 reports 50.
            progressLiveData.postValue((i + 1).toFloat() / expectedCount * 100)
        }
    }

    override fun setup() {
        // The model is opened only if init returns true.
        if (Eden9925Bridge.init()) {
            Eden9925Bridge.open(File(modelPath).readBytes(), batchSize)
            Logger.e(
                "fzp", "eden9925 resnet inputSize: " +
                        "${Eden9925Bridge.getInputSize()}"
            )
            Logger.e(
                "fzp", "eden9925 resnet outputSize: " +
                        "${Eden9925Bridge.getOutputSize()}"
            )
        }
    }

    override fun reset() {
        super.reset()
        Eden9925Bridge.close()
        Eden9925Bridge.release()
    }
}
