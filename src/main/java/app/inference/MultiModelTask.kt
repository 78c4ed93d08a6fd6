/*
 * Runs the segmentation benchmark on four threads, where each SegmentationRunner loads the
 * deeplabv3 model and a second model at postModelPath, then works through its own image list.
 * setup builds the fixed pool and the runners. run starts one coroutine per runner on that pool,
 * waits for all of them, closes the dispatcher and merges the results into fps. stop and interrupt
 * mark every runner as cancelled.
 */
package app.inference

import app.bench.bokeh.BokehBenchmark
import bench.base.BenchTask
import reflectutil.Logger
import app.util.chunkList
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.concurrent.Executors

/**
 * 多线程执行分割模型
 */
class MultiModelTask : BokehBenchmark() {

    override val modelPath = BenchTask.resolvePath("deeplabv3.tflite")

    private val postModelPath = BenchTask.resolvePath("evrerex_post.tflite")

    private val tasks = mutableListOf<SegmentationRunner>()

    private lateinit var coroutineDispatcher: ExecutorCoroutineDispatcher

    override fun run() = runBlocking {
        // The async children belong to the launched job, so join waits for all of them. close runs
        // in finally even if loading or inference throws.
        val job = launch {
            tasks.forEach { task ->
                async(coroutineDispatcher) {
                    try {
                        task.loadModels()
                        task.runInference()
                    } finally {
                        task.close()
                    }
                }
            }
        }
        job.join()
        // Only setup creates a new dispatcher after this close, so setup must precede every run.
        coroutineDispatcher.close()  //完成后关闭
        if (isStopped()) return@runBlocking
        tasks.forEach {
            mutableResults.addAll(it.getResults())
        }
        val sum = mutableResults.map { it.inferTime }.sum()
        // Summed inference time is divided by the four workers: results totalling 8000 ms give
        // 2000 ms.
        val totalTime = sum / 4f
        Logger.e("fzp", "totalInferTime: $totalTime")
        fps = mutableResults.size * 1000f / totalTime
        finishBenchmark()
    }

    override fun stop() {
        super.stop()
        //取消所有子任务
        tasks.forEach {
            it.setCancelled(true)
        }
    }

    override fun setup() {
        val threadCount = 4
        val segmentationThreadPool = Executors.newFixedThreadPool(threadCount)
        coroutineDispatcher = segmentationThreadPool.asCoroutineDispatcher()

        //每组都先处理前5张图片
        val prependList = imagePaths.subList(0, 5)
        // subList throws with fewer than five image paths. The first five are shared by every
        // runner, and the rest are split by chunkList.
        val remainingImages = imagePaths.subList(5, imagePaths.size)
        // 对剩余的图片进行分组处理
        remainingImages.chunkList(threadCount, true).forEachIndexed { index, taskPaths ->
            val taskList = taskPaths.toMutableList()
            // Index 0 puts the five shared images ahead of the runner's own chunk.
            taskList.addAll(0, prependList)
            // Only the first runner receives true as its last argument.
            tasks.add(
                SegmentationRunner(
                    modelPath, postModelPath, taskList, progressLiveData, index == 0
                )
            )
        }
        result.runMode = 0
    }

    override fun reset() {
        super.reset()
        // Clearing lets the next setup add a fresh set of runners instead of appending to the old
        // ones.
        tasks.clear()
    }

    override fun interrupt() {
        super.interrupt()
        //任务停止时关闭所有子任务
        tasks.forEach {
            it.setCancelled(true)
        }
    }

    override fun isComplete(): Boolean {
        return File(postModelPath).exists() && super.isComplete()
    }
}
