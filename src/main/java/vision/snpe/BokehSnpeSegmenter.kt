/*
 * Runs the deeplabv3 segmentation benchmark on the batched ZALRONIAManager path. run() decodes,
 * scales and normalises each image, packs images into batch buffers and loads each full or final
 * batch, then times one executeSync over all loaded data. processResults reads each batch output,
 * splits it into per-image masks, rescales each source image again and builds a BokehResult from
 * mask and pixels. Progress is posted per image and finishBenchmark runs once; isStopped() returns
 * early without finishing.
 */
package vision.snpe

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.core.graphics.scale
import app.bench.bokeh.BokehBenchmark
import app.bench.bokeh.BokehResult
import app.bench.bokeh.MaskValue
import reflectutil.Logger
import app.util.logDefault
import app.util.splitFloatArray
import app.util.toNormalizedRgbArray
import com.qualcomm.qti.zalronia.ZALRONIAManager
import java.io.File
import java.io.FileInputStream

class BokehSnpeSegmenter : SnpeSegmenter() {

    /**
     * Mask is row-major size by size: with size 4, index 6 is x 2, y 1. Positive scores keep the
     * bitmap colour at that point.
     */
    private fun buildResult(mask: FloatArray, size: Int, bitmap: Bitmap, imagePath: String, time: Long): BokehResult {
        val maskValues = mutableListOf<MaskValue>()
        for (y in 0 until size) {
            for (x in 0 until size) {
                if (mask[y * size + x] > 0)
                    maskValues.add(MaskValue(x, y, bitmap.getPixel(x, y)))
            }
        }
        return BokehBenchmark.process(bitmap, imagePath.substringAfterLast(File.separator), maskValues, size, time)
    }

    // Splits the batched outputs into one mask per image and builds a result for each input image
    private fun processResults(execTime: Long, batches: Int) {
        // Only the first output tensor is read.
        val names = loader.outputTensorNames
        val results = mutableListOf<FloatArray>()
        for (n in 0 until batches) {
            if (isStopped()) return
            val output = loader.getOutputSync(n)?.get(names[0]) ?: FloatArray(0)
            if (output.isEmpty()) Logger.e("fzp", "QualSyncBokeh output is empty ")
            // Each batch output holds batchSize masks end to end; with batchSize 4, an output of
            // 4000 floats gives 1000 per image.
            results.addAll(output.splitFloatArray(output.size / loader.batchSize))
        }
        var count = 0
        for (imagePath in imagePaths) {
            ++count
            if (isStopped()) return
            // A partial last batch or an empty output can leave fewer masks than paths; the
            // remaining images are skipped and finishBenchmark still runs.
            if (count - 1 >= results.size) break
            val scores = results[count - 1]
            val bitmap = FileInputStream(imagePath).use { BitmapFactory.decodeStream(it) }
            // Scaling to inputSize makes pixel coordinates line up with mask indices.
            val inputBitmap = bitmap.scale(loader.inputSize, loader.inputSize)
            // The shared execution time is split evenly: 400 ms with batchSize 4 gives 100 ms per
            // image.
            mutableResults.add(buildResult(scores, loader.inputSize, inputBitmap, imagePath, execTime / loader.batchSize))
            progressLiveData.postValue(count.toFloat() / expectedCount * 100)
        }
        finishBenchmark()
    }

    override fun run() {
        // Holds batchSize images back to back; count is the next free slot.
        var inputData = FloatArray(loader.dataSize)
        var loadCount = 0
        var count = 0
        var batches = 0
        for (n in 0 until loader.bulkSize) {
            if (isStopped()) return
            // Interruption breaks out, so batches already loaded still execute and produce
            // results; a stop returns with nothing.
            if (isInterrupted()) {
                logDefault("打断推断过程")
                break
            }
            val imagePath = imagePaths[n]
            val bitmap = FileInputStream(imagePath).use { BitmapFactory.decodeStream(it) }.scale(loader.inputSize, loader.inputSize)
            val inputBuffer = bitmap.toNormalizedRgbArray(loader.inputSize, 127.5f, 127.5f, 127.5f, 127.5f)
            // Slot 2 of images with 1000 floats each starts at offset 2000.
            System.arraycopy(inputBuffer, 0, inputData, count * inputBuffer.size, inputBuffer.size)
            ++count
            if (count == loader.batchSize || n == loader.bulkSize - 1) {
                ++batches
                // n / batchSize is the batch index: with batchSize 4, n 3 gives 0, and for
                // bulkSize 10 the partial batch ending at n 9 gives 2. A failed load is only
                // logged.
                if (!ZALRONIAManager.loadBatchData(inputData, n / loader.batchSize, loader.batchSize)) Logger.e("fzp", "loadBatchData error")
                loadCount += count
                count = 0
                // A fresh array per batch means a partial last batch holds zeros after its images,
                // not pixels from the previous batch.
                if (n < loader.bulkSize - 1) inputData = FloatArray(loader.dataSize)
            }
        }
        val startTime = SystemClock.uptimeMillis()
        ZALRONIAManager.executeSync()
        val execTime = SystemClock.uptimeMillis() - startTime
        // All loaded images over one execution: 8 images in 400 ms gives 20 fps.
        fps = loadCount * 1000f / execTime
        logDefault("bokeh 已推断数: $loadCount , execute suc , inferTime = $execTime fps=$fps")

        processResults(execTime, batches)
    }

}
