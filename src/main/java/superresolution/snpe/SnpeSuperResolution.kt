/*
 * Benchmarks super-resolution through ZALRONIAManager in batches. run decodes each image,
 * normalizes it into a float buffer and hands each full or final batch to the manager. It then
 * executes all loaded batches in one synchronous call. publishOutputs fetches one output per
 * batch, splits it into per-image pieces, rebuilds bitmaps of scaledSize and scores them against
 * the source images. It also sets fps from the single timed execution.
 */
package superresolution.snpe

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import reflectutil.Logger
import app.superres.SuperResolutionBench
import app.superres.SuperResolutionResult
import app.util.logDefault
import app.util.splitFloatArray
import app.util.toNormalizedRgbArray
import com.qualcomm.qti.zalronia.ZALRONIAManager
import java.io.FileInputStream

class SnpeSuperResolution : SuperResolutionBase() {

    override fun run() {
        // usrBuffer holds one batch, and each image lands at offset * input.size, so image k of a
        // batch starts k input lengths in.
        var usrBuffer = FloatArray(engine.dataSize)
        var offset = 0
        var batchCount = 0
        for (index in 0 until engine.bulkSize) {
            if (isStopped()) return
            if (isInterrupted()) {
                logDefault("打断推断过程")
                break
            }
            val path = imagePaths[index]
            val bitmap = FileInputStream(path).use { BitmapFactory.decodeStream(it) }

            val input = bitmap.toNormalizedRgbArray(engine.inputSize, 0f, 0f, 0f, 255f)
            System.arraycopy(input, 0, usrBuffer, offset * input.size, input.size)
            offset++
            // Hand the batch over once it is full or the last image has been added
            if (offset == engine.batchSize || index == engine.bulkSize - 1) {
                // The batch id is index / batchSize. With batchSize 2 and bulkSize 5, batches go
                // out at index 1, 3 and 4 with ids 0, 1 and 2, and the last one holds a single
                // image followed by zeros.
                batchCount++
                if (!ZALRONIAManager.loadBatchData(
                        usrBuffer,
                        index / engine.batchSize,
                        engine.batchSize
                    )
                ) {
                    Logger.e("jdoe", "loadBatchData error")
                }
                // Each following batch starts in a fresh zeroed buffer, so a short final batch
                // carries no data from the one before.
                if (index < engine.bulkSize - 1) {
                    usrBuffer = FloatArray(engine.dataSize)
                }
                offset = 0
            }
        }
        // Only executeSync is timed, because all decoding and batch loading happen before the
        // clock starts.
        val start = SystemClock.uptimeMillis()

        ZALRONIAManager.executeSync()

        publishOutputs(SystemClock.uptimeMillis() - start, batchCount)
    }

    private fun publishOutputs(inferTime: Long, batchCount: Int) {
        if (isStopped()) return
        val outputNames = engine.outputTensorNames
        val batchOutputs = mutableListOf<FloatArray>()
        for (index in 0 until batchCount) {
            if (isStopped()) return

            val outputMap = engine.getOutputSync(index)

            // A missing map or tensor gives an empty array, which is only logged.
            val outputBuffer = outputMap?.get(outputNames[0]) ?: FloatArray(0)

            if (outputBuffer.isEmpty()) {
                Logger.e("jdoe", "QualSyncBokeh output is empty ")
            }

            // Each batch output is cut into batchSize equal pieces, one per slot, so a short final
            // batch also yields pieces for its zero-filled slots.
            val pieceSize = outputBuffer.size / engine.batchSize
            batchOutputs.addAll(outputBuffer.splitFloatArray(pieceSize))
        }
        for ((index, path) in imagePaths.withIndex()) {
            if (isStopped()) return
            // Pieces are paired with imagePaths by position, so pieces past the last path are
            // ignored.
            if (index >= batchOutputs.size) break
            // Outputs are multiplied by 255 before being packed into ARGB pixels.
            val output = batchOutputs[index].map { it * 255 }
            val outputBitmap = Bitmap.createBitmap(
                SuperResolutionBench.toArgbPixels(output, scaledSize),
                scaledSize,
                scaledSize,
                Bitmap.Config.ARGB_8888
            )
            val (psnr, ssim) = SuperResolutionBench.computeMetrics(
                outputBitmap,
                path
            )
            mutableResults.add(
                SuperResolutionResult(
                    imagePath = path,
                    inferTime = 0,
                    resultBitmap = outputBitmap,
                    psnr = psnr,
                    ssim = ssim
                )
            )
            progressLiveData.postValue(((index + 1f) / expectedCount) * 100)
        }
        // fps counts published results over the single executeSync duration; for example, 5
        // results in 250 ms give 20.
        fps = mutableResults.size * 1000f / inferTime
        summarizeMetrics()
    }

    /**
     * super.setup loads the engine model first, and the tensor names are then read from the
     * manager and logged.
     */
    override fun setup() {
        super.setup()
        val outputNames = ZALRONIAManager.getOutputTensorNames()
        Logger.e("jdoe", "output names: ${outputNames.joinToString(", ")}")
        val inputKeys = ZALRONIAManager.getInputTensorNames()
        Logger.e("jdoe", "input names: ${inputKeys.joinToString(", ")}")
    }

}
