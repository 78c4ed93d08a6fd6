/*
 * Runs the whole image batch through `Eden9925Bridge` in one native call, writing into a direct
 * `ByteBuffer`. `setup` opens the model for `batchSize` inputs, and `infer` times the call with
 * uptime milliseconds. `parseOutputs` then slices the buffer into 512-float embeddings, pairing
 * sample i with `imagePaths[i]`. `reset` runs the base reset first, then closes and releases the
 * bridge.
 */
package app.facenet.engine

import android.os.SystemClock
import app.facenet.FaceNetResult
import com.talrobex.dorvizo.ai.model.Eden9925Bridge
import reflectutil.Logger
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Eden9925FaceNetRunner : FaceNetRunner<ByteBuffer>() {
    override fun infer(inputs: ByteArray, batch: Int): Pair<Long, ByteBuffer> {
        // 512 floats of 4 bytes per sample; a batch of 214 needs 438,272 bytes.
        val outputSize = 512 * 4 * batch
        val inputSize = inputs.size
        val output = ByteBuffer.allocateDirect(outputSize)
        Logger.e("asmith", "eden9925 run facenet: inputSize: $inputSize, outputSize: $outputSize")
        val start = SystemClock.uptimeMillis()
        // The return code is only logged; the output buffer is returned and parsed whatever its
        // value.
        val res = Eden9925Bridge.run(inputs, output, inputSize, outputSize, batch)
        val inferTime = SystemClock.uptimeMillis() - start
        Logger.e("asmith", "eden9925 facenet execute finished: $res, inferTime: $inferTime")
        return inferTime to output
    }

    // Each sample yields a 512-float embedding in native byte order.
    override fun parseOutputs(outputs: ByteBuffer, inferTime: Long) {
        // Moves the position back to 0. Each `get` then advances it by 2048 bytes, so sample i
        // reads from byte i*2048.
        outputs.rewind()
        repeat(batchSize) {
            val byteArray = ByteArray(512 * 4)
            outputs.get(byteArray, 0, byteArray.size)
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
            // Posts a percentage; because `batchSize` equals `expectedCount`, the last sample
            // posts 100.
            progressLiveData.postValue(((it + 1) / expectedCount.toFloat()) * 100)
        }
    }

    override fun setup() {
        if (Eden9925Bridge.init()) {
            // The model is opened only when `init` returns true.
            Eden9925Bridge.open(File(modelPath).readBytes(), batchSize)
            Logger.e("asmith", "eden9925 facenet inputSize: ${Eden9925Bridge.getInputSize()}")
            Logger.e("asmith", "eden9925 facenet outputSize: ${Eden9925Bridge.getOutputSize()}")
        }
    }

    override fun reset() {
        super.reset()
        Eden9925Bridge.close()
        Eden9925Bridge.release()
    }
}
