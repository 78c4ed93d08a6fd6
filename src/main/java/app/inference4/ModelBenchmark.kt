/*
 * Benchmarks an image classifier by splitting the image list into THREAD_NUM chunks, each handled
 * by one InferenceRunner on a fixed thread pool. setup must run before run, because it creates the
 * dispatcher and the runners. run then loads, infers and releases each runner concurrently and
 * waits for all of them. After that it closes the dispatcher, merges every runner's results,
 * derives fps and calls computeAccuracy. stop and interrupt set each runner's cancel flag, and
 * reset clears the runners so setup can rebuild them.
 */
package app.inference4

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import app.classify.ClassifierBenchTask
import app.classify.ClassifierInferResult
import reflectutil.Logger
import bench.base.BenchTask
import app.modelload.createModelPair
import app.util.chunkList
import app.util.logDefault
import app.util.toBgrBuffer
import java.io.FileInputStream
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ModelBenchmark : ClassifierBenchTask() {

    /**
     * Created in setup and closed at the end of run, so every run needs a fresh setup.
     */
    private lateinit var coroutineDispatcher: ExecutorCoroutineDispatcher

    private val classifierName by lazy {
        "MtkDualClassifier"
    }

    // 每个 runner 处理一份图片
    private val runners = mutableListOf<InferenceRunner>()

    override val modelPath: String = BenchTask.resolvePath("resnet50.tflite")

    /**
     * Cancellation is cooperative: runners check the flag only before each image, so an image
     * already in progress still finishes.
     */
    override fun stop() {
        super.stop()
        runners.forEach { it.setCancelled(true) }
    }

    override fun interrupt() {
        super.interrupt()
        runners.forEach { it.setCancelled(true) }
    }

    override fun run() = runBlocking {

        val job = launch {
            runners.forEach {
                // Each async is a child of job, so the join below waits for all of them. The
                // finally block releases the interpreter even when loading or inference throws or
                // is cancelled.
                async(coroutineDispatcher) {
                    try {
                        it.loadInterpreter()
                        it.runInference()
                    } finally {
                        it.release()
                    }
                }
            }
        }

        job.join() // 挂起等待，直到所有任务完成（成功、失败或取消）

        // 所有 runner 完成，继续执行（即使某些被取消）
        coroutineDispatcher.close()

        // A stopped run returns before results are merged, so fps and accuracy are not computed.
        if (isStopped()) {
            return@runBlocking
        }

        runners.forEach {
            mutableResults += it.getResults()
        }

        // Per-image times from all runners are summed, then divided by the thread count to
        // approximate the elapsed time of the concurrent runners; e.g. a sum of 8000 ms gives
        // 2000.
        val totalInferTime = mutableResults.map { it.inferTime }.sum() / THREAD_NUM

        Logger.e("dev", "totalInferTime: $totalInferTime")

        // For example, 400 results with totalInferTime 2000 gives 400 * 1000 / 2000 = 200.
        fps = mutableResults.size * 1000 / totalInferTime

        computeAccuracy()
    }

    override fun setup() {
        coroutineDispatcher = Executors.newFixedThreadPool(THREAD_NUM).asCoroutineDispatcher()

        // The first five paths serve as warmup, and subList throws if fewer than five images
        // exist.
        val warmupImagePaths = imagePaths.subList(0, 5)

        // Each chunk gets the warmup paths prepended, and only the first runner reports progress,
        // so progress comes from a single source.
        imagePaths.chunkList(THREAD_NUM).forEachIndexed { index, list ->
            runners += InferenceRunner(modelPath, list.toMutableList().apply { addAll(0, warmupImagePaths) }, progressLiveData, index == 0)
        }

        result.runMode = 0
    }

    override fun reset() {
        super.reset()
        runners.clear()
    }

    /**
     * 每次加载一个 interpreter
     */
    inner class InferenceRunner(
        private val modelPath: String,
        private val imagePaths: List<String>,
        private val inferProgress: MutableLiveData<Float>,
        private val reportProgress: Boolean,
    ) {
        /**
         * loadInterpreter sets at most one of these two, and runInference calls whichever is
         * non-null.
         */
        private var interpreter: com.mediatek.neuropilot.c_2? = null
        private var interpreterS: com.mediatek.neuropilot_S.c_2? = null
        /**
         * Read from index 1 of the input tensor shape and used for both width and height; it stays
         * 0 until loadInterpreter sets it.
         */
        private var inputSize = 0
        private val results = mutableListOf<ClassifierInferResult>()

        /**
         * Written by stop or interrupt on another thread and read on a dispatcher thread.
         */
        @Volatile
        private var cancelled = false

        /**
         * Returns the live list; run reads it only after all runners have joined.
         */
        fun getResults(): List<ClassifierInferResult> = results

        fun runInference() {
            imagePaths.forEachIndexed { index, imagePath ->

                if (cancelled) {
                    return
                }

                val bitmap = FileInputStream(imagePath).use { BitmapFactory.decodeStream(it) }
                val resized = Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true)
                val inputBuffer = resized.toBgrBuffer(inputSize)

                // Timing covers only the output allocation and the interpreter calls, not decoding
                // or scaling.
                val startTime = SystemClock.elapsedRealtime()
                val outputBuffer = Array(1) { ByteArray(1000) } // 1000个输出类别
                interpreter?.d(inputBuffer, outputBuffer)
                interpreterS?.e(inputBuffer, outputBuffer)
                val outputBytes = outputBuffer[0]
                val time = SystemClock.elapsedRealtime() - startTime

                // Indices 0 to 4 are the warmup images: they are timed but their results are
                // discarded.
                if (index < 5) {
                    return@forEachIndexed
                }

                resized.recycle()

                // Bytes are read as unsigned values, so byte -1 becomes 255.0.
                val output = outputBytes.map { (it.toInt() and 0xFF).toFloat() }.toFloatArray()
                val indices = ClassifierBenchTask.topFiveIndices(output)
                val topLabels = indices.map { labels[it] }

                val rank = findRank(imagePath, topLabels)

                results += ClassifierInferResult(topLabels, time.toFloat(), imagePath, rank)

                if (reportProgress) {
                    // The size includes the warmup paths: with 5 + 100 paths, the last index 104
                    // posts 100%.
                    inferProgress.postValue((index + 1).toFloat() / imagePaths.size * 100)
                }
            }
        }

        /**
         * pilot is preferred when present; if both are null, neither field is set.
         */
        fun loadInterpreter() {
            val (pilot, pilotS) = createModelPair(modelPath)

            if (pilot != null) {
                val tensor = pilot.b(0)
                val shape = tensor.n()
                inputSize = shape[1]
                logDefault("inputShape = ${shape.toList()}")
                interpreter = pilot
            }
            else if (pilotS != null) {
                val shape = pilotS.b(0).r()
                inputSize = shape[1]
                logDefault("inputShape = ${shape.toList()}")
                interpreterS = pilotS
            }
        }

        /**
         * Each field is nulled after closing, so a second release call does nothing.
         */
        fun release() {
            interpreter?.close()
            interpreter = null
            interpreterS?.close()
            interpreterS = null
        }

        fun setCancelled(cancelled: Boolean) {
            this.cancelled = cancelled
        }
    }

    companion object {
        private const val THREAD_NUM = 4
    }
}
