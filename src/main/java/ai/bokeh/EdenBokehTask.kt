/*
 * Runs the batch through EdenBridge into a plain byte array, then splits that array into per-image
 * float score grids. setup must run first so init and open load the model with the batch size.
 * reset undoes this by closing and releasing the bridge after the base reset. Each image's slice
 * is 512 * 512 * 4 bytes, one native-order float per mask pixel.
 */
package ai.bokeh

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import com.talrobex.dorvizo.ai.model.EdenBridge
import reflectutil.Logger
import java.io.File
import java.io.FileInputStream

class EdenBokehTask : BokehModelTask<ByteArray>() {

    override fun runInference(inputs: ByteArray, batchSize: Int): Pair<Long, ByteArray> {
        // Four bytes per float score per pixel; a batch of 2 needs 2,097,152 bytes.
        val outputSize = 512 * 512 * 4 * batchSize
        val outputBuffer = ByteArray(outputSize)
        Logger.e("fzp", "eden run bokeh: inputSize: ${inputs.size}, outputSize: ${outputBuffer.size}")
        val start = SystemClock.uptimeMillis()
        val success = EdenBridge.runGreedy(inputs, outputBuffer, inputs.size, outputBuffer.size, batchSize)
        // The timing covers only the runGreedy call, not input packing or output parsing.
        val time = SystemClock.uptimeMillis() - start
        Logger.e("fzp", "eden bokeh execute finished: $success, inferTime: $time")

        return time to outputBuffer
    }

    override fun processOutputs(outputs: ByteArray, inferTime: Long) {
        val size = 1 * 512 * 512 * 4
        for (index in 0 until getBatchSize()) {
            val out = ByteArray(size)
            // Image index k starts at k * 1,048,576, so index 1 begins at byte 1,048,576.
            System.arraycopy(outputs, index * size, out, 0, out.size)

            val floatBuf = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.nativeOrder())
            // 1,048,576 / 4 = 262,144 floats = 512 * 512, read in order by the relative getter.
            val scores = FloatArray(size / Float.SIZE_BYTES) {
                floatBuf.float
            }

            val path = imagePaths[index]
            val bitmap = FileInputStream(path).use { BitmapFactory.decodeStream(it) }
            // Scaling to 512 keeps buildResult's getPixel calls, up to 511 on each axis, inside
            // the bitmap.
            val bm = Bitmap.createScaledBitmap(bitmap, 512, 512, false)
            mutableResults.add(buildResult(scores, 512, bm, path, inferTime))
            // Percent done, e.g. index 0 of 4 posts 25.
            progressLiveData.postValue((index + 1) / expectedCount.toFloat() * 100)
        }
    }

    override fun setup() {
        // The model is opened only when init reports true.
        if (EdenBridge.init()) {
            EdenBridge.open(File(modelPath).readBytes(), 1, getBatchSize())
            Logger.e("fzp", "eden bokeh inputSize: ${EdenBridge.getInputSize()}")
            Logger.e("fzp", "eden bokeh outputSize: ${EdenBridge.getOutputSize()}")
        }
    }

    override fun reset() {
        super.reset()
        EdenBridge.close()
        EdenBridge.release()
    }
}
