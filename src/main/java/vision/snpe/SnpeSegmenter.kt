/*
 * Base for SNPE segmentation benchmarks: owns one ZalroniaBridge, loads deeplabv3 in setup with
 * run mode 3, and releases the bridge after the parent reset.
 */
package vision.snpe

import androidx.annotation.CallSuper
import app.bench.bokeh.BokehBenchmark
import app.zalronia.ZalroniaBridge
import bench.base.BenchTask

abstract class SnpeSegmenter : BokehBenchmark() {

    protected val loader = ZalroniaBridge()

    override val modelPath: String = BenchTask.resolvePath("deeplabv3.dlc")

    override fun setup() {
        loader.loadModel("deeplabv3")
        result.runMode = 3
    }

    @CallSuper
    override fun reset() {
        super.reset()
        loader.release()
    }

}
