/*
 * Runs the whole image batch through `EdenBridge.runGreedy` into a plain byte array, timing the
 * call with uptime milliseconds. `parseOutputs` copies each sample's 2048-byte slice out and reads
 * 512 native-order floats. Each embedding is stored with the image path at the same index. `setup`
 * opens the model only after a successful `init`, and `reset` closes and then releases the bridge
 * after the base reset.
 */
package app.facenet.engine

import android.os.SystemClock
import app.facenet.FaceNetResult
import com.talrobex.dorvizo.ai.model.EdenBridge
import reflectutil.Logger
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class EdenFaceNetRunner : FaceNetRunner<ByteArray>() {
    override fun infer(inputs: ByteArray, batch: Int): Pair<Long, ByteArray> {
        // 512 floats of 4 bytes per sample, times the batch; 214 samples need 438,272 bytes.
        val outputSize = 512 * 4 * batch
        val inputSize = inputs.size
        val output = ByteArray(outputSize)
        Logger.e("asmith", "eden run facenet: inputSize: $inputSize, outputSize: $outputSize")
        val start = SystemClock.uptimeMillis()
        // The result is only logged, and the output array is returned regardless.
        val runGreedyRes = EdenBridge.runGreedy(inputs, output, inputSize, outputSize, batch)
        val inferTime = SystemClock.uptimeMillis() - start
        Logger.e("asmith", "eden facenet execute finished: $runGreedyRes, inferTime: $inferTime")
        return inferTime to output
    }

    // Each sample yields a 512-float embedding in native byte order.
    override fun parseOutputs(outputs: ByteArray, inferTime: Long) {
        repeat(batchSize) {
            val byteArray = ByteArray(512 * 4)
            // A byte array has no read position, so the offset is computed: sample 3 starts at
            // byte 6144.
            System.arraycopy(outputs, it * byteArray.size, byteArray, 0, byteArray.size)
            val buffer = ByteBuffer.wrap(byteArray).order(ByteOrder.nativeOrder())
            val outputFloatArray = FloatArray(512) {
                buffer.getFloat()
            }
            mutableResults.add(
                FaceNetResult(
                    outputFloatArray,
                    imagePaths[it],
                    inferTime
                )
            )
            // Progress in percent, reaching 100 on the last of `expectedCount` samples.
            progressLiveData.postValue(((it + 1) / expectedCount.toFloat()) * 100)
        }
    }

    override fun setup() {
        if (EdenBridge.init()) {
            EdenBridge.open(File(modelPath).readBytes(), 1, batchSize)
            Logger.e("asmith", "eden facenet inputSize: ${EdenBridge.getInputSize()}")
            Logger.e("asmith", "eden facenet outputSize: ${EdenBridge.getOutputSize()}")
        }
    }

    override fun reset() {
        super.reset()
        EdenBridge.close()
        EdenBridge.release()
    }
}
