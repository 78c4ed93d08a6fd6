/*
 * Base for BERT question-answering tasks run through a ZalroniaBridge. Setup loads "mobile_bert"
 * with isBert false. Reset runs the parent reset first and then releases the bridge.
 */
package app.bert

import androidx.annotation.CallSuper
import app.zalronia.ZalroniaBridge
import app.util.logDefault
import bench.base.BenchTask
import qa.bert.BertQaTask

abstract class BertModelBase : BertQaTask() {

    override val modelPath = BenchTask.resolvePath("mobile_bert.dlc")

    protected val zalroniaBridge = ZalroniaBridge()

    @CallSuper
    override fun setup() {
        zalroniaBridge.loadModel("mobile_bert", false)
    }

    @CallSuper
    override fun reset() {
        super.reset()
        zalroniaBridge.release()
        logDefault("bert psnepBridge.release()")
    }
}
