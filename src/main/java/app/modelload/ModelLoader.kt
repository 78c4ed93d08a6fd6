/*
 * Builds one model object for the given file, choosing its class by Android version. It returns a
 * Pair in which the other slot is null, so callers check which side is set.
 */
package app.modelload

import android.os.Build
import com.talrobex.dorvizo.App
import com.mediatek.neuropilot.c_2
import com.mediatek.neuropilot_S.neuron.NeuronDelegate
import java.io.File

/**
 * 创建模型解释器对.
 *
 * @param modelPath 模型文件路径
 * @return 解释器对(Android 11以下为neuropilot解释器, 否则为neuropilot_S解释器)
 */
fun createModelPair(modelPath: String):
        Pair<c_2?, com.mediatek.neuropilot_S.c_2?> {
    // Below API 30, the older c_2 is built with two option calls on its a_2.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {  // Android 11以下使用neuropilot
        val model = File(modelPath)
        Pair(
            c_2(model, c_2.a_2().apply {
                a(true)
                b(true)
            }),
            null
        )
    } else {
        Pair(
            null,
            com.mediatek.neuropilot_S.c_2(
                File(modelPath),
                com.mediatek.neuropilot_S.c_2.a_2().apply {
                    a(
                        NeuronDelegate(NeuronDelegate.Options().apply {
                            setCacheDir(App.instance.cacheDir.absolutePath)
                            setFallback(true)
                        })
                    )
                })
        )
    }
}
