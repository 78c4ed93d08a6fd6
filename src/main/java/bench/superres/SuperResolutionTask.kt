/*
 * Splits the image set into batches, runs them in parallel on a four-thread pool, then merges
 * their results into the task's results and derives fps. setup must come before each run, because
 * run closes the pool. reset must come before the next setup, since setup appends to batches. stop
 * discards the run's results, while interrupt only cancels the batches and keeps what they
 * finished.
 */
package bench.superres

import reflectutil.Logger
import app.superres.SuperResolutionBench
import app.util.chunkList
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class SuperResolutionTask : SuperResolutionBench() {
    override val modelPath = resolvePath("super_resolution.tflite")

    private val batches = mutableListOf<BatchInferer>()
    private lateinit var executor: ExecutorCoroutineDispatcher

    override fun setup() {
        executor = Executors.newFixedThreadPool(4).asCoroutineDispatcher()
        // 每个批次前面都加上前 5 张图片，这 5 张的推理结果不计入
        val warmupImages = imagePaths.subList(0, 5)
        imagePaths.chunkList(4, true).forEachIndexed { index, images ->
            val targetBatch = images.toMutableList().apply { addAll(0, warmupImages) }
            batches.add(
                BatchInferer(
                    modelPath,
                    targetBatch,
                    progressLiveData,
                    index == 0
                )
            )
        }
        result.runMode = 0
    }

    override fun stop() {
        super.stop()
        batches.forEach { it.setCancelled(true) }
    }

    override fun run() {
        runBlocking {
            // The launched job completes only after every async child, so join waits for all
            // batches.
            val job = launch {
                batches.forEach { batch ->
                    async(executor) {
                        batch.load()
                        batch.runInference()
                        batch.release()
                    }
                }
            }
            job.join()
            executor.close()
            // A stopped task keeps no results; an interrupted one falls through and merges partial
            // results.
            if (isStopped()) return@runBlocking

            batches.forEach { batch ->
                mutableResults.addAll(batch.getResults())
            }
            val batchInferTime = mutableResults.map { it.inferTime }.sum()
            // Summed per-image times divided among four workers estimates wall time: 40 results
            // summing 8000 ms give 2000 ms, so fps is 20 images per second. No results give
            // NaN.
            val totalInferTime = batchInferTime.toFloat() / 4
            fps = mutableResults.size * 1000F / totalInferTime
            Logger.e("dev", "totalInferTime: $totalInferTime")
            summarizeMetrics()
        }
    }

    override fun reset() {
        super.reset()
        batches.clear()
    }

    override fun interrupt() {
        super.interrupt()
        batches.forEach { it.setCancelled(true) }
    }
}
