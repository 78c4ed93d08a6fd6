/*
 * Runs a ResNet-50 image classification benchmark on an offline .om model through HiaiBridge, and
 * falls back to the parent TensorFlowClassifier when the model is not compatible. setup decides
 * the path once and stores it in isCompatible, which then gates run and reset, so setup must come
 * first. On the HiAI path, setup loads the model and copies its input dimensions. run batches
 * image paths into byte buffers, runs each batch and turns score chunks into top-five labels.
 * reset releases the bridge.
 */
package app.inference3

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.classify.ClassifierBenchTask
import app.classify.ClassifierInferResult
import app.tflite2.TensorFlowClassifier
import app.util.chunkList
import app.util.splitFloatArray
import app.util.toArgbBytes
import bench.base.BenchTask
import com.talrobex.dorvizo.ai.model.HiaiBridge
import com.talrobex.dorvizo.ai.model.bean.ModelInfo
import reflectutil.Logger
import com.talrobex.dorvizo.App
import java.io.File
import java.io.FileInputStream

class ResnetClassifier : TensorFlowClassifier() {

    private val omModelPath = BenchTask.resolvePath("resnet50.om")

    private var modelInfo: ModelInfo? = null
    private var isCompatible: Boolean = false

    private var inputN =0
    private var inputC = 0
    private var inputH = 0
    private var inputW = 0

    override fun isComplete(): Boolean {
        // Both the parent's files and the .om model file must be present.
        return super.isComplete() && File(omModelPath).exists()
    }

    override fun setup() {
        //查看硬件是否支持om，加载对应参数
        val info = ModelInfo()
        info.modelSaveDir =
            BenchTask.resolvePath("") + File.separator
        info.setUseAIPP(false)
        info.offlineModel = "resnet50.om"
        info.offlineModelName = "resnet50"


        isCompatible = HiaiBridge.modelCompatibilityProcessFromFileV2(omModelPath)
        Logger.e("qtk" ,"isCompatible: $isCompatible")
        if (!isCompatible){
            super.setup()
            return
        }

        val modelInfos: ArrayList<ModelInfo> = ArrayList()
        modelInfos.add(info)

        val loadedModels = HiaiBridge.loadModelSync(modelInfos, App.instance)

        Logger.e("qtk" ,"modelInforSize: ${loadedModels.size}")
        // Only the first loaded model is used, and its input dimensions size every batch buffer
        // built later.
        this.modelInfo = loadedModels[0]
        this.modelInfo?.let {
            inputN = it.input_N
            inputC = it.input_C
            inputH = it.input_H
            inputW = it.input_W
            Logger.e("qtk" ,  "N:$inputN, C:$inputC, W:$inputW, H:$inputH，number: ${it.input_Number}")

            Logger.e("qtk" , "versiont: ${it.offlineModelVersion}, framework: ${it.framework}")
        }

        result.runMode = 3
    }

    override fun reset() {
        super.reset()
        if (!isCompatible){
            return
        }


        HiaiBridge.syncRelease()
    }

    private fun buildInputBytes(pathList:List<String>): ByteArray {
        // The buffer size is the product of the model's four input dimensions. Each decoded image
        // is scaled to the model width and height, converted to ARGB_8888 bytes, and placed at its
        // index times its byte length.
        val bytes = ByteArray(inputN * inputC * inputW * inputH)

        pathList.forEachIndexed { index, path ->
            val bitmap = FileInputStream(path).use { BitmapFactory.decodeStream(it) }


            val scaled = Bitmap.createScaledBitmap(bitmap, modelInfo!!.input_W, modelInfo!!.input_H, true).copy(Bitmap.Config.ARGB_8888, true)
            val argbBytes = scaled.toArgbBytes(modelInfo!!.input_W)
            System.arraycopy(argbBytes, 0, bytes, index * argbBytes.size, argbBytes.size)
        }

        return bytes
    }

    override fun run() {
        if (!isCompatible){
            super.run()
            return
        }


        // Paths are regrouped with looping enabled, so they repeat to fill the count. For example,
        // expectedCount 100 and inputN 4 give a groupCount of 25.
        val pathGroups = chunkList(imagePaths, groupCount = expectedCount / inputN, isLooping = true)


        val groupCount = pathGroups.size
        for ((index, pathGroup) in pathGroups.withIndex()) {

            // Stopping returns before any statistics are computed. An interrupt breaks out of the
            // loop and still computes them from the results gathered so far.
            if (isStopped()) {
                return
            }
            if (isInterrupted()) {

                break
            }

            val inputBytes = buildInputBytes(pathGroup)

            // 创建输入buffer (根据模型实际输入情况进行调整)
            val inputList = arrayListOf(inputBytes)
            val outputList = HiaiBridge.runModelSync(modelInfo!!, inputList)

            val timeUse: Long = HiaiBridge.getTimeUseSync()
            val classificationResult = outputList!![0] // 模型输出结果
            // The output is split into chunks of 1000 floats, and chunk i is matched to
            // pathGroup[i] below.
            val imageScores = classificationResult.splitFloatArray(1000)
            imageScores.withIndex().forEach {
                val topIndices = ClassifierBenchTask.topFiveIndices(it.value)

                val results = arrayListOf<String>()
                topIndices.forEach {
                    results.add(labels[it])
                }

                // 将推理结果，推理用时放入到集合中
                mutableResults.add(
                    ClassifierInferResult(results, timeUse / 2f, pathGroup[it.index],
                    findRank(pathGroup[it.index], results))
                )

                // Progress is the fraction of batches done, posted once per image; the fifth of 25
                // batches gives 20.
                progressLiveData.postValue((index + 1).toFloat() / groupCount * 100)
            }


        }


        // Statistics cover only the recorded results; for example, 100 results whose inferTime
        // sums to 2000 give an fps of 50.
        inferTime = mutableResults.map { it.inferTime }.sum()
        Logger.e("qtk","hiai inferTime: $inferTime")
        // 进行FPS值统计
        fps = 1000 * mutableResults.size / inferTime

        // 进行准确率统计
        computeAccuracy()
    }
}
