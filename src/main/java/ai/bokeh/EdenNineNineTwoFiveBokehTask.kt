/*
 * Does the same batch run as the byte-array path but with Eden9925Bridge, whose run writes into a
 * direct ByteBuffer and whose open takes only model bytes and batch size. setup must precede run,
 * and reset closes then releases the bridge. processOutputs reads the buffer sequentially, one 512
 * * 512 * 4 byte slice per image, and turns each into native-order float scores for buildResult.
 */
package ai.bokeh

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import com.talrobex.dorvizo.ai.model.Eden9925Bridge
import reflectutil.Logger
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class EdenNineNineTwoFiveBokehTask : BokehModelTask<ByteBuffer>() {

    override fun runInference(inputs: ByteArray, batchSize: Int): Pair<Long, ByteBuffer> {
        val outputSize = 512 * 512 * 4 * batchSize
        // A direct buffer of 512 * 512 * 4 bytes per image, so a batch of 3 is 3,145,728 bytes.
        val outputBuffer = ByteBuffer.allocateDirect(outputSize)
        Logger.e("fzp", "eden9925 run bokeh: inputSize: ${inputs.size}, outputSize: ${outputBuffer.capacity()}")
        val start = SystemClock.uptimeMillis()
        val success = Eden9925Bridge.run(inputs, outputBuffer, inputs.size, outputBuffer.capacity(), batchSize)
        val time = SystemClock.uptimeMillis() - start
        Logger.e("fzp", "eden9925 bokeh execute finished: $success, inferTime: $time")

        return time to outputBuffer
    }

    override fun processOutputs(outputs: ByteBuffer, inferTime: Long) {
        val size = 1 * 512 * 512 * 4
        // Rewinding sets position to zero so the first relative get starts at image 0 whatever
        // position run left behind.
        outputs.rewind()
        for (index in 0 until getBatchSize()) {
            val out = ByteArray(size)
            // Each relative get advances position by 1,048,576 bytes, so the loop walks images in
            // order without computing offsets.
            outputs.get(out, 0, out.size)

            // The copied slice is reread as floats in native byte order, giving 262,144 scores.
            val floatBuf = ByteBuffer.wrap(out).order(ByteOrder.nativeOrder())
            val scores = FloatArray(size / Float.SIZE_BYTES) {
                floatBuf.float
            }

            val path = imagePaths[index]
            val bitmap = FileInputStream(path).use { BitmapFactory.decodeStream(it) }
            // Scaled to 512 so every mask coordinate buildResult reads lies inside the bitmap.
            val bm = Bitmap.createScaledBitmap(bitmap, 512, 512, false)
            mutableResults.add(buildResult(scores, 512, bm, path, inferTime))
            progressLiveData.postValue((index + 1) / expectedCount.toFloat() * 100)
        }
    }

    override fun setup() {
        if (Eden9925Bridge.init()) {
            Eden9925Bridge.open(File(modelPath).readBytes(), getBatchSize())
            Logger.e("fzp", "eden9925 bokeh inputSize: ${Eden9925Bridge.getInputSize()}")
            Logger.e("fzp", "eden9925 bokeh outputSize: ${Eden9925Bridge.getOutputSize()}")
        }
    }

    override fun reset() {
        super.reset()
        Eden9925Bridge.close()
        Eden9925Bridge.release()
    }
}
