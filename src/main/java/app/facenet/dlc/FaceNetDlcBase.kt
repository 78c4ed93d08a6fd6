/*
 * Shares setup and teardown for the DLC FaceNet benchmarks: setup loads "facenet" into one
 * ZalroniaBridge runner and sets run mode 3, and reset releases that runner.
 */
package app.facenet.dlc

import app.facenet.FaceNetBenchmark
import bench.base.BenchTask
import app.zalronia.ZalroniaBridge

abstract class FaceNetDlcBase : FaceNetBenchmark() {
    override val modelPath: String = BenchTask.resolvePath(
        "facenet.dlc"
    )

    protected val runner = ZalroniaBridge()
    override fun setup() {
        runner.loadModel("facenet")
        result.runMode = 3
    }

    override fun reset() {
        super.reset()
        runner.release()
    }

}
