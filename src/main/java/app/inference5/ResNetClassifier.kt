/*
 * Runs batched image classification. run packs each image's normalized floats into batch arrays
 * and queues each full or final batch through loadBatch. It then times a single executeSync call
 * to get inferTime and fps. processBatches reads each batch's output, maps the top five scores to
 * labels and records one result per real image before computeAccuracy.
 */
package app.inference5

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import app.classify.ClassifierBenchTask
import app.classify.ClassifierInferResult
import reflectutil.Logger
import app.util.logDefault
import app.util.splitFloatArray
import app.util.toNormalizedBgrArray
import com.qualcomm.qti.zalronia.ZALRONIAManager
import java.io.FileInputStream

class ResNetClassifier : ResNetBase() {

    override fun run() {
        // Each image is written at offset image length × slot, so arraycopy throws if dataSize
        // cannot hold batchSize images.
        var batchData = FloatArray(zalroniaBridge.dataSize)
        val imageCount = zalroniaBridge.bulkSize

        var bulk = 0
        var realInferCount = 0
        var loadDataTimes = 0
        for (itemPosition in 0 until imageCount) {
            // Stopping returns without executing anything. An interruption breaks out and still
            // scores the batches already loaded, and the images of a partly filled batch are
            // dropped.
            if (isStopped()) return
            if (isInterrupted()) {
                logDefault("打断推断过程")
                break
            }
            val bitmap = Bitmap.createScaledBitmap(
                FileInputStream(
                    imagePaths[itemPosition]
                ).use { BitmapFactory.decodeStream(it) },
                zalroniaBridge.inputSize,
                zalroniaBridge.inputSize,
                false
            )
            val byteFloats = bitmap.toNormalizedBgrArray(zalroniaBridge.inputSize, 103.939f, 116.779f, 123.68f, 1f)
            bitmap.recycle()

            System.arraycopy(byteFloats, 0, batchData, byteFloats.size * bulk, byteFloats.size)
            bulk++
            Logger.e("jdoe",
                "QualSyncClassifier execute sized " + bulk + ", datasize: " + byteFloats.size
            )
            // Load a batch once it is full or the last image has been added
            if (bulk == zalroniaBridge.batchSize || itemPosition == zalroniaBridge.bulkSize - 1) {
                // processBatches reads exactly this many outputs. With 10 images and batches of 4,
                // batches end at items 3, 7 and 9, giving 3 loads; the last one holds 2 images.
                loadDataTimes++
                if (loadBatch(itemPosition, batchData, bulk, loadDataTimes)) {
                    // loadBatch returns true on failure, so the manager is released before
                    // aborting.
                    ZALRONIAManager.release()
                    throw IllegalArgumentException("fill_error")
                }
                realInferCount += bulk
                Logger.e("jdoe",
                    "actualInferCount sized " + realInferCount + ", datasize: " + bulk + "}"
                )
                if (itemPosition < zalroniaBridge.bulkSize - 1) {
                    // Each following batch gets a new zero-filled array rather than reusing the
                    // one just loaded, so the unused slots of a short last batch stay zero.
                    batchData = FloatArray(zalroniaBridge.dataSize)
                }
                bulk = 0
            }
        }

        val start = SystemClock.uptimeMillis()
        // Only this execution is timed, not decoding or loading. For example, 10 images in 250 ms
        // give fps = 10 × 1000 / 250 = 40.
        ZALRONIAManager.executeSync()
        inferTime = (SystemClock.uptimeMillis() - start).toFloat()
        fps = realInferCount * 1000f / inferTime
        logDefault("classifier 已推断数: $realInferCount , execute suc , inferTime = : $inferTime fps=$fps")
        processBatches(inferTime, loadDataTimes, realInferCount)
    }

    /**
     * Returns true when loadBatchData fails. The batch index i / batchSize works because i is the
     * last item of its batch: with batches of 4, items 3, 7 and 9 map to 0, 1 and 2.
     */
    fun loadBatch(
        i: Int,
        batchData: FloatArray,
        batchCount: Int,
        loadDataTimes: Int
    ): Boolean {
        Logger.e("jdoe",
            "loaddata run i times " + i + " and batchCount:" + batchCount + " loadDataTimes:" + loadDataTimes
        )
        return !ZALRONIAManager.loadBatchData(
            batchData,
            i / zalroniaBridge.batchSize,
            zalroniaBridge.batchSize
        )
    }

    private fun processBatches(inferTime: Float, loadDataTimes: Int, actualCount: Int) {
        if (isStopped()) return
        val outputTensorNames = zalroniaBridge.outputTensorNames
        Logger.e("rroe", "surplusDataCount: " + imagePaths.size % zalroniaBridge.batchSize)
        Logger.e("rroe", "loadDataTimes: $loadDataTimes")
        Logger.e("rroe", "zalroniaBridge.batchSize: " + zalroniaBridge.batchSize)
        for (i in 0 until loadDataTimes) {
            if (isStopped()) return
            var realData =
                zalroniaBridge.getOutputSync(i)?.get(outputTensorNames[0])
            // A missing output becomes batchSize zeros, so the loop below still runs.
            if (realData == null) realData = FloatArray(zalroniaBridge.batchSize)
            Logger.e("jdoe", "output size: " + realData.size + " and " + zalroniaBridge.batchSize)
            // The argument is the per-image length: 4000 outputs for batches of 4 give 1000.
            val realDataList = realData.splitFloatArray(realData.size / zalroniaBridge.batchSize)
            Logger.e("rroe", "realData size: " + realDataList.size)
            var counts = 0
            var reachedEnd = false
            for (scores in realDataList) {
                if (isStopped()) return
                val topLabels = ClassifierBenchTask.topFiveIndices(scores).map { labels[it] }
                Logger.e(
                    "jdoe",
                    "images size: " + imagePaths.size + " and realData " + realDataList.size + ", index " + i + ", index detail " + (zalroniaBridge.batchSize * i + counts)
                )
                // Padding entries of the last batch have no image
                if (zalroniaBridge.batchSize * i + counts >= actualCount) {
                    Logger.e("jdoe", " Break")
                    // The overall image index is batchSize × i + counts. With 10 images and
                    // batches of 4, batch 2 slot 2 gives 10, which ends both loops.
                    reachedEnd = true
                    break
                }
                val imagePath = imagePaths[zalroniaBridge.batchSize * i + counts]
                mutableResults.add(
                    ClassifierInferResult(
                        topLabels,
                        inferTime / 5,
                        imagePath,
                        findRank(imagePath, topLabels)
                    )
                )
                // For example, the 9th of 10 images posts 90.
                progressLiveData.postValue((zalroniaBridge.batchSize * i + counts + 1).toFloat() / expectedCount * 100)
                counts++
            }
            if (reachedEnd) break
        }
        computeAccuracy()
    }
}
