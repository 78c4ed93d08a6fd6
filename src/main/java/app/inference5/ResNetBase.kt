/*
 * Base for the ResNet classifier tasks: setup loads the model through a shared bridge and sets the
 * run mode, and reset releases that bridge after the parent's reset.
 */
package app.inference5

import androidx.annotation.CallSuper
import app.classify.ClassifierBenchTask
import app.zalronia.ZalroniaBridge
import bench.base.BenchTask

abstract class ResNetBase : ClassifierBenchTask() {

    override val modelPath = BenchTask.resolvePath("resnet50.dlc")
    protected val zalroniaBridge = ZalroniaBridge()

    @CallSuper
    override fun setup() {
        zalroniaBridge.loadModel("resnet50")
        result.runMode = 3
    }

    override fun reset() {
        super.reset()
        zalroniaBridge.release()
    }
}
