/*
 * TFLite BERT variant whose interpreter also uses a GPU delegate. Setup installs it via
 * setInterpreter, tags results as runMode 2 and skips the parent's shape logging.
 */
package app.tflite.gpu

import app.tflite.TfliteBertModel
import java.io.File
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate

class GpuTfliteBertModel : TfliteBertModel() {

    override fun setup() {
        // 初始化TFLite解析器
        val modelFile = File(modelPath)
        val options = Interpreter.Options().apply {
            setNumThreads(4)
            setCancellable(true)
            addDelegate(GpuDelegate())
        }
        setInterpreter(Interpreter(modelFile, options))
        result.runMode = 2
    }
}
