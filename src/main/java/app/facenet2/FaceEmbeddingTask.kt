/*
 * Runs a face embedding benchmark by splitting the image list across runners, each of which loads
 * its own model, infers image by image and then releases the model. setup must come before run: it
 * builds a three-thread dispatcher and one runner per chunk, and puts six images from the start of
 * the list at the front of every chunk. run waits for all runners, closes the dispatcher, merges
 * their timed results, derives fps and passes a map keyed by file name to evaluate. stop and
 * interrupt both flag every runner to end before its next image, but only stop skips the
 * evaluation.
 */
package app.facenet2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import app.facenet.FaceNetBenchmark
import app.facenet.FaceNetResult
import app.modelload.createModelPair
import app.util.chunkList
import app.util.logWithTag
import bench.base.BenchTask
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class FaceEmbeddingTask : FaceNetBenchmark() {

    override val modelPath = BenchTask.resolvePath("facenet.tflite")

    /**
     * Created in setup and closed at the end of run, so each run needs a fresh setup before it.
     */
    private lateinit var coroutineDispatcher: ExecutorCoroutineDispatcher

    // Thread Runner
    private inner class ModelRunner(
        private val modelFilePath: String,
        private val images: List<String>,
        private val inferProgress: MutableLiveData<Float>,
        private val reportProgress: Boolean
    ) {
        /**
         * Either model may be null; runInference calls whichever is set, or both if both are.
         */
        private var interpreter: com.mediatek.neuropilot.c_2? = null
        private var interpreterS: com.mediatek.neuropilot_S.c_2? = null

        val results = mutableListOf<FaceNetResult>()

        /**
         * Stay 0 until loadModel reads the second dimension of the first input and output, so
         * loadModel must run before runInference.
         */
        private var inputSize = 0
        private var outputSize = 0

        /**
         * Written from the thread calling stop or interrupt and read by a pool thread, so it must
         * be volatile to be seen.
         */
        @Volatile
        private var cancelled: Boolean = false

        fun runInference() {
            for ((index, imagePath) in images.withIndex()) {
                if (cancelled) return  // 响应 cancel

                val bitmap = FileInputStream(imagePath).use { BitmapFactory.decodeStream(it) }
                val inputBuffer = toNormalizedBuffer(bitmap, inputSize)
                val output = Array(1) { ByteArray(outputSize) }

                // Timing covers only the model calls, not decoding or buffer building.
                val startTime = SystemClock.uptimeMillis()
                interpreter?.d(inputBuffer, output)
                interpreterS?.e(inputBuffer, output)
                val inferTime = SystemClock.uptimeMillis() - startTime
                bitmap.recycle()

                // the first images are warm-up runs and are not recorded
                if (index >= 5) {
                    // Copies the raw signed bytes as floats with no rescaling, e.g. byte -3
                    // becomes -3.0.
                    val embedding = FloatArray(output[0].size)
                    for (i in embedding.indices) {
                        embedding[i] = output[0][i].toFloat()
                    }
                    results.add(FaceNetResult(embedding, imagePath, inferTime))
                    if (reportProgress) {
                        // Uses the overall position, e.g. index 9 of 20 images posts 50.
                        inferProgress.postValue((index + 1) / images.size.toFloat() * 100)
                    }
                }
            }
        }

        fun loadModel() {
            val (pilot, pilotS) = createModelPair(modelFilePath)
            interpreter = pilot
            interpreterS = pilotS

            // When both models exist, the later block wins, so the first model's sizes are kept.
            if (interpreterS != null) {
                inputSize = interpreterS!!.b(0).r()[1]
                outputSize = interpreterS!!.c(0).r()[1]
            }
            interpreter?.let {
                inputSize = it.b(0).n()[1]
                outputSize = it.c(0).n()[1]
            }
        }

        /**
         * Called from a finally block in run, so models are closed even if inference throws.
         */
        fun releaseModel() {
            interpreter?.close()
            interpreter = null
            interpreterS?.close()
            interpreterS = null
        }

        fun setCancelled(canceled: Boolean) {
            cancelled = canceled
        }
    }

    private val runners = ArrayList<ModelRunner>()

    override fun stop() {
        super.stop()

        for (runner in runners) {
            runner.setCancelled(true)
        }
    }

    override fun run() {
        // runBlocking holds the caller until the launch job and all of its async children finish.
        runBlocking {
            val job = launch {
                for (runner in runners) {
                    async(coroutineDispatcher) {
                        try {
                            runner.loadModel()
                            runner.runInference()
                        } finally {
                            runner.releaseModel()
                        }
                    }
                }
            }
            job.join()
            coroutineDispatcher.close()
            if (isStopped()) {
                // 被停止后，不执行后续的评估代码；被中断时仍评估已得到的结果
                return@runBlocking
            }

            for (runner in runners) {
                mutableResults.addAll(runner.results)
            }
            val totalTime = mutableResults.map { it.inferTime }.sum()
            // Total time is divided by 3 to match the three pool threads, e.g. 30 results over
            // 3000 ms give 30 * 1000 / 1000 = 30 fps.
            fps = mutableResults.size * 1_000f / (totalTime / 3f)

            // If two results share a file name, the later one replaces the earlier.
            val facenetResults = mutableResults.associateBy { it.imagePath.substringAfterLast(File.separator) }

            evaluate(facenetResults)
            logWithTag("fzp", "结果数量 ${mutableResults.size}")
        }
    }

    override fun interrupt() {
        super.interrupt()

        for (runner in runners) {
            runner.setCancelled(true)
        }
    }

    override fun setup() {
        coroutineDispatcher = Executors.newFixedThreadPool(3).asCoroutineDispatcher()
        // The first six paths in reverse order; addAll at index 0 puts them ahead of every chunk.
        val subImagePaths = imagePaths.subList(0, 6).reversed()
        // Chunks start from the second path, and only the first runner posts progress.
        for ((i, chunk) in chunkList(imagePaths.subList(1, imagePaths.size), 3, true).withIndex()) {
            runners.add(ModelRunner(modelPath, chunk.toMutableList().apply { addAll(0, subImagePaths) },
                progressLiveData, i == 0))
        }

        result.runMode = 0
    }

    override fun reset() {
        super.reset()
        // Without this, a second setup would add runners to the old ones.
        runners.clear()
    }

    companion object {

        /**
         * 将 bitmap 转换成 ByteBuffer
         */
        private fun toNormalizedBuffer(bitmap: Bitmap, inputSize: Int): ByteBuffer {
            // One byte per channel, e.g. inputSize 160 gives 160 * 160 * 3 = 76800 bytes.
            val inputBuffer =
                ByteBuffer.allocateDirect(1 * inputSize * inputSize * 3)
            inputBuffer.order(ByteOrder.nativeOrder())
            inputBuffer.rewind()
            val channelValues = IntArray(inputSize * inputSize * 3)
            val pixels = IntArray(inputSize * inputSize)
            var index = 0

            // Reads only the top-left inputSize square with no scaling, so the bitmap must be at
            // least that large.
            bitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)
            for (pixel in pixels) {
                channelValues[index++] = pixel shr 16 and 0xFF
                channelValues[index++] = pixel shr 8 and 0xFF
                channelValues[index++] = pixel and 0xFF
            }

            // Worked values: channel 255 gives 0.996 / 0.0071 + 132 ≈ 272, clamped to 255; channel
            // 0 gives about -8, clamped to 0; 127.5 maps to 132.
            channelValues.map {
                // normalize
                (it - 127.5) / 128
            }.map {
                // quantize
                it / 0.007106984965503216 + 132
            }.map {
                // clamp upper bound
                it.coerceAtMost(255.0)
            }.map {
                // clamp lower bound
                it.coerceAtLeast(0.0)
            }.forEach {
                // toByte keeps the low 8 bits, so 200 is stored as -56, the same bit pattern.
                inputBuffer.put(it.toInt().toByte())
            }
            return inputBuffer
        }

    }

}
