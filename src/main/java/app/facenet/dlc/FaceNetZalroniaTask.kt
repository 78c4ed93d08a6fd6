/*
 * Runs the FaceNet benchmark through the bridge runner in batches. run decodes each image, packs
 * it into a flat batch buffer, hands each filled buffer to ZALRONIAManager, and then times one
 * synchronous execution of everything loaded. collectResults then reads one output tensor per
 * loaded batch, splits it into per-image feature arrays, and pairs them with imagePaths by
 * position before reporting progress, fps and an evaluation keyed by file name. The pairing holds
 * only because batches are loaded in image order.
 */
package app.facenet.dlc

import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.annotation.WorkerThread
import app.facenet.FaceNetResult
import reflectutil.Logger
import app.util.logDefault
import app.util.splitFloatArray
import app.util.toNormalizedRgbArray
import com.qualcomm.qti.zalronia.ZALRONIAManager
import java.io.File
import java.io.FileInputStream

class FaceNetZalroniaTask : FaceNetDlcBase() {
    /**
     * total is the number of batches run loaded; inferTime covers the whole execution, not one
     * batch.
     */
    private fun collectResults(inferTime: Long, total: Int) {
        if (isStopped()) return
        val outputTensors = runner.outputTensorNames
        val inferResults = mutableListOf<FloatArray>()
        var currentBatch = 0
        while (currentBatch < total) {
            if (isStopped()) return
            // A missing result or tensor falls back to an empty array, which is only logged, not
            // skipped.
            val outputElement = runner.getOutputSync(currentBatch)?.get(outputTensors[0])
                ?: FloatArray(0)
            if (outputElement.isEmpty()) Logger.e(
                "fzp", "QualSyncFaceNet output is empty "
            )
            // Each batch output holds batchSize vectors back to back; e.g. 512 floats with
            // batchSize 4 gives chunks of 128.
            val chunkSize = outputElement.size / runner.batchSize
            val chunkedArray = splitFloatArray(outputElement, chunkSize)
            inferResults.addAll(chunkedArray)
            currentBatch++
        }

        // 显示结果
        for ((index, imagePath) in imagePaths.withIndex()) {
            if (isStopped()) return
            // Ends early if fewer vectors came back than paths; extra vectors, such as from
            // unfilled slots of a short last batch, are never read.
            if (index >= inferResults.size) break
            val feats = inferResults[index]
            mutableResults.add(FaceNetResult(feats, imagePath, inferTime))
            // Percentage of expectedCount; e.g. index 9 with expectedCount 20 posts 50.
            progressLiveData.postValue(index.inc().toFloat() / expectedCount.toFloat() * 100f)
        }

        // Counts every split vector against the single execution time; e.g. 40 vectors in 800 ms
        // gives 50.
        fps = 1000f * inferResults.size / inferTime

        // Keyed by file name only, so two paths with the same name keep just the last result.
        val map = mutableResults.associateBy {
            it.imagePath.substringAfterLast(File.separator)
        }
        Logger.e("leinuo", "output inferResults is " + map.size + " ")
        evaluate(map)
    }

    @WorkerThread
    override fun run() {
        // One buffer holds a whole batch; each image sits at offset tensorIndex * input.size.
        var currentTensor = FloatArray(runner.dataSize)
        var tensorCount = 0
        runner.bulkSize.let { images ->
            var tensorIndex = 0
            for (index in 0 until images) {
                if (isStopped()) return
                // Unlike a stop, an interrupt still executes and collects the batches already
                // loaded, but a partly filled batch at that moment is never loaded.
                if (isInterrupted()) {
                    logDefault("打断推断过程")
                    break
                }
                val bitmap = FileInputStream(imagePaths[index]).use { BitmapFactory.decodeStream(it) }
                val input = toNormalizedRgbArray(
                    bitmap,
                    modelSize = runner.inputSize,
                    meanR = 127.5f,
                    meanG = 127.5f,
                    meanB = 127.5f,
                    std = 128f
                )
                System.arraycopy(input, 0, currentTensor, tensorIndex * input.size, input.size)

                tensorIndex++
                if (tensorIndex == runner.batchSize || index == runner.bulkSize - 1) {
                    tensorCount++
                    ZALRONIAManager.loadBatchData(
                        currentTensor,
                        index / runner.batchSize,
                        runner.batchSize
                    )
                    // A new zeroed buffer per batch leaves earlier arrays untouched and unused
                    // slots of a short last batch at zero.
                    if (index < runner.bulkSize - 1) currentTensor = FloatArray(runner.dataSize)
                    tensorIndex = 0
                }
            }
        }

        // Only executeSync is timed; decoding and loading above are excluded.
        val startTime = SystemClock.uptimeMillis()
        ZALRONIAManager.executeSync()
        val inferTime = SystemClock.uptimeMillis() - startTime
        collectResults(inferTime, tensorCount)
    }
}
