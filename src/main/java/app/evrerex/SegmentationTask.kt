/*
 * Runs the deeplabv3 segmentation benchmark through HiaiBridge on an offline .om model, and falls
 * back to the TfliteSegmenter behaviour when the compatibility check fails. setup decides
 * compatibility and, if the model is compatible, loads it and copies its input dimensions. run
 * then decodes each image, scales it to the input size and runs inference. It transposes the mask
 * output and passes the masked pixels to BokehBenchmark.process. isCompatible is shared by setup,
 * run and reset, so setup must run first for the others to take the right path.
 */
package app.evrerex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.bench.bokeh.BokehBenchmark
import app.bench.bokeh.MaskValue
import com.talrobex.dorvizo.App
import reflectutil.Logger
import bench.base.BenchTask
import app.util.toArgbBytes
import com.talrobex.dorvizo.ai.model.HiaiBridge
import com.talrobex.dorvizo.ai.model.bean.ModelInfo
import vision.tflite.TfliteSegmenter
import java.io.File
import java.io.FileInputStream

/**
 * 使用 HiAI 运行 deeplabv3 分割模型，模型不兼容时使用父类实现
 */
class SegmentationTask : TfliteSegmenter() {

    /**
     * Set in setup only on the compatible path, and dereferenced with !! in run only on that path.
     */
    private var modelInfo: ModelInfo? = null

    /**
     * Copied from the loaded ModelInfo; width and height size the scaled bitmap and bound the mask
     * loops.
     */
    private var inputW = 0
    private var inputH = 0
    private var inputN = 0
    private var inputC = 0

    /**
     * Stays false until setup sets it, so run and reset take the parent path if setup has not run.
     */
    private var isCompatible = false

    private val omModelPath = BenchTask.resolvePath("deeplabv3.om")

    override fun run() {
        //兼容性检查不通过则走父类
        if (!isCompatible) {
            super.run()
            return
        }

        for ((index, imagePath) in imagePaths.withIndex()) {
            //检查当前线程是否已取消或中断，如果是，则停止执行
            if (isStopped()) return
            if (isInterrupted()) break
            val src = FileInputStream(imagePath).use { BitmapFactory.decodeStream(it) }
            // Scaling to inputW x inputH makes mask coordinates line up with pixels of srcResized,
            // whatever the source size.
            val srcResized = Bitmap.createScaledBitmap(src, inputW, inputH, true)
            val inputData = srcResized.toArgbBytes(inputW)
            val batchOutputs = HiaiBridge.runModelSyncEvrerex(modelInfo!!, arrayListOf(inputData))
            val inferTime = HiaiBridge.getTimeUseSyncEvrerex()

            // mask
            val maskData = batchOutputs!![0]
            val transposed = transposeOutput(maskData)
            collectResult(transposed, srcResized, imagePath, inferTime)
            srcResized.recycle()
            // Percentage progress: with expectedCount 20, the fifth image posts 25.
            progressLiveData.postValue(((index + 1).toFloat() / expectedCount) * 100)
        }
        val totalInferTime = mutableResults.map { it.inferTime }.sum()
        // Results per second over summed inference milliseconds: 20 results totalling 4000 ms give
        // 5.
        fps = mutableResults.size * 1000f / totalInferTime
        finishBenchmark()
    }

    /**
     * 模型加载
     */
    override fun setup() {

        val info = ModelInfo().apply {
            // The directory is the resolved base path plus a trailing separator, and offlineModel
            // names the file inside it, matching omModelPath.
            modelSaveDir = "${BenchTask.resolvePath("")}${File.separator}"
            isUseAIPP = false   // 提前做了前处理
            offlineModel = "deeplabv3.om"
            offlineModelName = "deeplabv3" // 随便起
        }

        // Compatibility is decided before loading, so an incompatible model never reaches
        // loadModelSyncEvrerex.
        isCompatible = HiaiBridge.modelCompatibilityProcessFromFileV2(omModelPath)
        Logger.e("fzp", "isCompatible: $isCompatible")

        if (!isCompatible) {
            super.setup()
            return
        }

        val modelInfos = arrayListOf(info)
        val loadedModels = HiaiBridge.loadModelSyncEvrerex(modelInfos, App.instance)
        modelInfo = loadedModels[0]

        modelInfo?.let {
            inputN = it.input_N
            inputC = it.input_C
            inputH = it.input_H
            inputW = it.input_W

            Logger.e(
                "fzp",
                "input: N:$inputN, C:$inputC, W:$inputW, H:$inputH，number: ${it.input_Number}"
            )
            Logger.e(
                "fzp", "output: N:" + it.output_N + ", C:" + it.output_C + ", H:" + it.output_H
                        + ", W:" + it.output_W + ", number: " + it.output_Number
            )
        }

        result.runMode = 3
    }

    // 按 inputW × inputW 转置模型输出
    private fun transposeOutput(original: LongArray): LongArray {
        // Swaps row and column over an inputW by inputW grid: with inputW 3, original index 1,
        // which is row 0 and column 1, lands at index 3.
        val transposed = LongArray(original.size)
        for (i in 0 until inputW) {
            for (j in 0 until inputW) {
                transposed[i * inputW + j] = original[j * inputW + i]
            }
        }
        return transposed
    }

    // 收集掩码值大于 0 的像素并生成结果
    private fun collectResult(
        maskValues: LongArray, srcBitmap: Bitmap, imagePath: String, inferTime: Long
    ) {
        // Only positive mask values are kept, each with its x, y and colour from the scaled
        // bitmap. The file name after the last separator labels the processed result.
        val maskList = mutableListOf<MaskValue>()
        for (y in 0 until inputH) {
            for (x in 0 until inputW) {
                if (maskValues[y * inputW + x] > 0) {
                    maskList.add(MaskValue(x, y, srcBitmap.getPixel(x, y)))
                }
            }
        }
        mutableResults.add(
            BokehBenchmark.process(
                srcBitmap, imagePath.substringAfterLast(File.separator), maskList, inputW, inferTime
            )
        )
    }

    override fun reset() {
        super.reset()
        if (!isCompatible) {
            return
        }

        // The bridge release applies only when the model was loaded through HiaiBridge.
        HiaiBridge.syncReleaseEvrerex()
    }

    override fun isComplete(): Boolean {
        // Both the parent's check and the presence of the .om file on disk are required.
        return super.isComplete() && File(omModelPath).exists()
    }
}
