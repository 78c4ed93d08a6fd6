/*
 * Wraps the static ZALRONIAManager runtime for one model. loadModel initializes it from the native
 * library directory and a config file, builds the named model, and records batch, bulk, data and
 * input sizes from the config and input dimensions. Output reads and release go straight to
 * ZALRONIAManager, so every instance shares its state.
 */
package app.zalronia

import com.talrobex.dorvizo.App
import reflectutil.Logger
import bench.base.BenchTask
import com.qualcomm.qti.zalronia.ZALRONIAConfig
import com.qualcomm.qti.zalronia.ZALRONIAManager

class ZalroniaBridge {

    /**
     * Read from the runtime on each access, never cached.
     */
    val outputTensorNames: Array<String>
        get() = ZALRONIAManager.getOutputTensorNames()

    var batchSize: Int = 0
        private set

    var dataSize: Int = 0
        private set

    var bulkSize: Int = 0
        private set

    var inputSize: Int = 0 //seqlength
        private set

    fun getOutputSync(id: Int): Map<String, FloatArray>? {
        return ZALRONIAManager.getOutputSync(id)
    }

    private var zalroniaConfigs: Map<String, ZALRONIAConfig> = emptyMap()

    fun loadModel(name: String, isBert: Boolean = true) {

        Logger.e("bench", "zalronia version: ${ZALRONIAManager.getSnpeVersion()}")
        val ret = ZALRONIAManager.init(
            App.instance.applicationInfo.nativeLibraryDir,
            BenchTask.resolvePath("qual_model_configs.json")
        )

        // A failed init is only logged; loading continues either way.
        if (ret) {
            Logger.e("bench", "zalronia init suc")
        } else {
            Logger.e("bench", "zalronia init failed")
        }
        zalroniaConfigs = ZALRONIAManager.getZALRONIAConfig()
        ZALRONIAManager.buildFromFile(name)
        val config = zalroniaConfigs[name]
        // Falls back to 100 when the config has no entry for name.
        bulkSize = config?.bulkSize ?: 100
        Logger.e("bench", "bulkSize : $bulkSize")
        val inputShape = ZALRONIAManager.getInputDimensions()
        Logger.e("bench", "inputShape size: ${inputShape.size}")
        val inputShapeStr =  inputShape.joinToString(separator = ", ", prefix = "[", postfix = "]")
        Logger.e("bench", "inputShape: $inputShapeStr")
        // The first input dimension; ZalroniaBertModel passes it to loadBatchData.
        batchSize = inputShape[0]
        // Only BERT-style loads set inputSize and dataSize, and they need four input dimensions,
        // e.g. [1, 384, 1, 1] gives 384. Otherwise both keep their earlier values, which are 0 on
        // a new bridge.
        if (isBert) {
            inputSize = inputShape[1]
            dataSize = inputShape[0] * inputShape[1] * inputShape[2] * inputShape[3]
        }
        Logger.e("bench_model", "$name is batchSize $batchSize, dataSize $dataSize, bulkSize $bulkSize, inputSize $inputSize")
    }


    fun release() {
        ZALRONIAManager.release()
    }
}
