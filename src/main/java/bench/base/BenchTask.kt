/*
 * Base class for benchmark tasks. Subclasses supply the model path, the image set and the expected
 * count, fill results through mutableResults in run, and report progress through progressLiveData.
 * The flags are volatile so another thread can set them while run works. resetState clears the
 * flags and progress but keeps results, which only reset clears.
 */
package bench.base

import dorvizo.BenchManager
import androidx.lifecycle.MutableLiveData
import com.talrobex.dorvizo.App
import app.util.logDefault
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

abstract class BenchTask<T> {
    companion object {
        /**
         * Builds an absolute path under the app's external "ai_data" files directory.
         */
        fun resolvePath(relative: String): String {
            return File(App.instance.getExternalFilesDir("ai_data"), relative).absolutePath
        }
    }

    abstract val imageSetPath: String
    abstract val modelPath: String
    abstract val expectedCount: Int
    abstract val result: SingleBenchResult

    /**
     * Computed once, on first access. A missing directory gives an empty list, and File.list gives
     * no fixed order.
     */
    val imagePaths: List<String> by lazy {
        val dir = resolvePath(imageSetPath)
        File(dir).list()?.map { "$dir${File.separator}$it" } ?: emptyList()
    }

    @Volatile private var stopped = false
    @Volatile var fps = 0f
    @Volatile private var interrupted = false
    private val results = mutableListOf<T>()
    val progressLiveData = MutableLiveData<Float>()
    val resultsFlow: Flow<T> get() = results.asFlow()

    fun getResults(): List<T> = results
    protected val mutableResults: MutableList<T> get() = results

    fun isStopped() = stopped
    fun isInterrupted() = interrupted

    fun resetState() {
        progressLiveData.postValue(0f)
        stopped = false
        fps = 0f
        interrupted = false
    }

    abstract fun setup()

    open fun stop() {
        stopped = true
        BenchManager.setCompletedStatus(2)
        BenchManager.onTaskSelected(this)
    }

    abstract fun run()

    open fun interrupt() {
        logDefault("中断并保留结果")
        interrupted = true
    }

    open fun reset() {
        results.clear()
    }

    /**
     * Ready only when the model file exists and the image directory holds exactly expectedCount
     * entries.
     */
    open fun isComplete() = File(modelPath).exists() && imagePaths.size == expectedCount
}
