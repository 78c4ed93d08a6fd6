/*
 * Shared base for the Zalronia super-resolution benchmarks. setup loads the model into engine and
 * derives scaledSize, and reset releases the engine after the parent reset.
 */
package superresolution.snpe

import androidx.annotation.CallSuper
import app.zalronia.ZalroniaBridge
import app.superres.SuperResolutionBench
import bench.base.BenchTask

abstract class SuperResolutionBase : SuperResolutionBench() {
    override val modelPath = BenchTask.resolvePath("super_resolution.dlc")
    protected val engine = ZalroniaBridge()
    // Side length of the output image, three times the model input size
    protected var scaledSize = 0
        private set

    override fun setup() {
        engine.loadModel("super_resolution")
        // For example, an input size of 100 gives 300-pixel outputs.
        scaledSize = engine.inputSize * 3
        result.runMode = 3
    }

    /**
     * Subclasses that override reset must call this so the engine gets released.
     */
    @CallSuper
    override fun reset() {
        super.reset()
        engine.release()
    }

}
