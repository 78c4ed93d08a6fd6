/*
 * Runs the super-resolution batch through Eden9925Bridge and turns its float output back into
 * bitmaps for scoring. setup opens the bridge with the model file's bytes. infer times one run
 * call that writes into a direct buffer. postprocess reads that buffer in order, converts each
 * image from three colour planes to interleaved RGB and scores it against its original. reset
 * calls the base reset before closing and releasing the bridge.
 */
package app.benchmark

import android.graphics.Bitmap
import android.os.SystemClock
import app.superres.SuperResolutionBench.ImageUtils
import app.superres.SuperResolutionResult
import com.talrobex.dorvizo.ai.model.Eden9925Bridge
import reflectutil.Logger
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Eden9925Inference : SuperResolutionInference<ByteBuffer>() {
    override fun setup() {
        if (Eden9925Bridge.init()) {
            // open is skipped when init returns false.
            Eden9925Bridge.open(File(modelPath).readBytes(), batchSize)
            Logger.e("fzp", "eden9925 rdn inputSize: ${Eden9925Bridge.getInputSize()}")
            Logger.e("fzp", "eden9925 rdn outputSize: ${Eden9925Bridge.getOutputSize()}")
        }
    }

    override fun reset() {
        super.reset()
        Eden9925Bridge.close()
        Eden9925Bridge.release()
    }

    override fun infer(inputs: ByteArray, batchSize: Int): Pair<Long, ByteBuffer> {
        // Each image comes back as 3 channels of 384 x 384 float32 values, three times the
        // 128-pixel input side, so one image is 4 * 3 * 384 * 384 = 1,769,472 bytes.
        val outputBuffer = ByteBuffer.allocateDirect(4 * 3 * 128 * 3 * 128 * 3 * batchSize)
        Logger.e("fzp", "eden9925 run rdn: inputSize: ${inputs.size}, outputSize: ${outputBuffer.capacity()}")
        val startTime = SystemClock.uptimeMillis()
        // Only the run call is timed. The returned status is logged and has no effect on the
        // result.
        val success = Eden9925Bridge.run(inputs, outputBuffer, inputs.size, outputBuffer.capacity(), batchSize)
        val inferTime = SystemClock.uptimeMillis() - startTime
        Logger.e("fzp", "eden9925 rdn execute finished: $success, inferTime: $inferTime")
        return Pair(inferTime, outputBuffer)
    }
    
    override fun postprocess(outputs: ByteBuffer, inferTime: Long) {
        // rewind sets the position to 0, so the relative get calls below read image 0 first and
        // then each later image block in turn.
        outputs.rewind()
        val side = 128 * 3
        val channelCount = 3
        val size = 4 * channelCount * side * side
        for (i in 0 until batchSize) {
            val src = ByteArray(size)
            val image = ByteArray(size)
            outputs.get(src, 0, size)
            // Reorders planar float channels into interleaved RGB, copying 4 bytes per value. shl
            // binds after the arithmetic, so it * 3 + 1 shl 2 means (it * 3 + 1) * 4. For example,
            // pixel 10's green value sits at 147456 * 4 + 40 = 589864 in src and lands at 31 * 4 =
            // 124 in image.
            repeat(side * side) {
                System.arraycopy(src, it shl 2, image, it * 3 shl 2, 4)
                System.arraycopy(
                    src,
                    (side * side shl 2) + (it shl 2),
                    image,
                    it * 3 + 1 shl 2,
                    4
                )
                System.arraycopy(
                    src,
                    (side * side * 2 shl 2) + (it shl 2),
                    image,
                    it * 3 + 2 shl 2,
                    4
                )
            }
            // Floats are read in native byte order and then scaled by 255, so 0.5 becomes 127.5
            // before toArgbPixels clamps and truncates it.
            val rgbValues = ByteBuffer.wrap(image).order(ByteOrder.nativeOrder()).run {//按本机字节序读取为Float数组
                val array = FloatArray(side * side * channelCount)
                repeat(array.size) {
                    array[it] = getFloat()
                }
                array
            }.run { map { it * 255 } }

            val evaluatedColorBitmap = Bitmap.createBitmap(
                ImageUtils.toArgbPixels(rgbValues, side),
                side,
                side,
                Bitmap.Config.ARGB_8888
            )
            val sourcePath = imagePaths[i]
            // Scores against the original with the same file name. Every result carries the whole
            // batch's inferTime.
            val (psnr, ssim) = ImageUtils.computeMetrics(evaluatedColorBitmap, sourcePath)
            val imageResult = SuperResolutionResult(
                sourcePath,
                inferTime,
                evaluatedColorBitmap,
                psnr,
                ssim
            )
            mutableResults += imageResult
            // Progress is a percentage of expectedCount: image 25 of 100 posts 25.0.
            progressLiveData.postValue((i + 1).toFloat() / expectedCount * 100)
        }
    }
}
