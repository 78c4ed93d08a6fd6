/*
 * Chooses one benchmark task implementation per task name by probing the device's chip vendor, and
 * tracks the results of a benchmark run. The vendor flags are lazy, and building the task map
 * during object initialization evaluates them once. Results added through addResult stay in the
 * current list until saveResults scores them, stores them as JSON in prefs, writes the integer
 * average to the download directory and uploads a report. loadResults and reset bring back the
 * last saved run, and onTaskSelected records the step the run reached and uploads an interim
 * report.
 */
package dorvizo

import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import app.device.CpuInfo
import app.device.SystemProperties
import api.ApiClient
import app.bench.bokeh.BokehBenchmark
import app.classify.ClassifierBenchTask
import app.facenet.FaceNetBenchmark
import app.superres.SuperResolutionBench
import reflectutil.Logger
import prefs.PrefsStore
import app.util.logDefault
import app.bert.ZalroniaBertModel
import app.tflite.gpu.GpuTfliteBertModel
import app.tflite.TfliteBertModel
import app.facenet.dlc.FaceNetZalroniaTask
import app.facenet2.FaceEmbeddingTask
import app.facenet.engine.Eden9925FaceNetRunner
import app.facenet.engine.EdenFaceNetRunner
import app.facenet.tflite.FaceNetTfliteTask
import app.benchmark.Eden9925Inference
import app.benchmark.EdenInference
import bert.eden.BertInference
import qa.bert.BertQaTask
import bench.base.BenchTask
import bench.superres.SuperResolutionTask
import superresolution.snpe.SnpeSuperResolution
import superresolution.tflite.TfliteSuperResolution
import vision.snpe.BokehSnpeSegmenter
import vision.tflite.TfliteSegmenter
import app.inference.MultiModelTask
import app.evrerex.SegmentationTask
import ai.bokeh.EdenBokehTask
import ai.bokeh.EdenNineNineTwoFiveBokehTask
import app.inference2.EdenResnetTask
import app.inference2.Eden9925ResnetTask
import app.inference3.ResnetClassifier
import app.inference4.ModelBenchmark
import app.inference5.ResNetClassifier
import app.tflite2.TensorFlowClassifier
import ai.ScoresUploadRequest
import analytics.AiServerV3
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import com.mediatek.neuropilot.Platform
import java.io.File
import com.squareup.moshi.Types
import kotlin.math.pow

/**
 * Properties initialize in textual order: rawSocId and hardware come first, then the task map,
 * which forces the vendor flags, and then the init block logs.
 */
object BenchManager {

    /**芯片硬件id名称*/
    val socId: String
        get() = if (rawSocId.isNotEmpty()) rawSocId else ""

    /**原始的芯片硬件id名称*/
    val rawSocIdValue: String
        get() = rawSocId

    //高通 SOC ID
    private val rawSocId: String = "\\s+".toRegex().replace(CpuInfo.getSocId(), "")

    /**得到CPU型号*/
    private val hardware: String = CpuInfo.getCpuInfoValue("Hardware").lowercase()

    /**
     * 天玑NPU
     * */
    private val isMediaTek: Boolean by lazy {
        // The SDK level chooses which Platform class is asked: neuropilot below R and neuropilot_S
        // otherwise. The flag is true only when Platform.b() equals that class's b field. Any
        // Exception thrown by the call gives null and leaves the flag false.
        run {
            val version = Build.VERSION.SDK_INT
            val result: Int?
            var mtkResult = false
            if (version < Build.VERSION_CODES.R) {
                result = try {
                    Platform.b()
                } catch (e: Exception) {
                    null
                }
                if (result != null && result == Platform.b) {
                    mtkResult = true
                }
            } else {
                //R或者之上的版本
                result = try {
                    val preferred = com.mediatek.neuropilot_S.Platform.b()
                    Logger.e("bench", "mtk preferredInference: $preferred")
                    preferred
                } catch (e: Exception) {
                    null
                }

                if (result != null && result == com.mediatek.neuropilot_S.Platform.b) {
                    mtkResult = true
                }
            }

            mtkResult
        }
    }

    private val isQualcomm: Boolean by lazy {
        // The check is delegated with the SoC id stripped of all whitespace (for example "a b"
        // becomes "ab") and the Hardware value in lowercase.
        NpuModelSelector.isQualSocSupported(rawSocId, hardware)
    }

    private val isKirin: Boolean by lazy {
        // This is a case-sensitive substring match on the board platform property.
        val platform = SystemProperties.getProperty("ro.board.platform")
        platform.contains("kirin")
    }

    private val isExynos8825: Boolean by lazy {
        // This compares CpuInfo.hardware directly, not the lowercased hardware field above.
        CpuInfo.hardware == "s5e8825"
    }

    val isExynos9925: Boolean by lazy {
        CpuInfo.hardware == "s5e9925"
    }

    val isListedSocDevice: Boolean by lazy {
        // The device is listed when its SoC id is among the Dimensity ids or NpuModelSelector
        // reports the hardware as SM8250.
        NpuModelSelector.getDimensitySocIds().contains(rawSocId) || NpuModelSelector.isSm8250(
                hardware)
    }

    val isHighEnd: Boolean by lazy {
        isExynos9925 || isListedSocDevice
    }

    /**
     * Computed once; each vendor branch asks NpuModelSelector for that vendor's model name, and
     * normalModelName is the fallback.
     */
    val deviceTypeName: String by lazy {
        // Order decides for devices matching several checks: Qualcomm, then MediaTek, Kirin,
        // Exynos. Keep it in step with the task selection below.
        when {
            isQualcomm -> {
                NpuModelSelector.qualModelName(rawSocId, hardware)
            }
            isMediaTek -> {
                NpuModelSelector.mtkModelName()
            }
            isKirin -> {
                NpuModelSelector.hiaiModelName()
            }
            isExynos8825  ||
                isExynos9925-> {
                NpuModelSelector.samsungModelName(CpuInfo.hardware)
            }
            else -> {
                NpuModelSelector.normalModelName()
            }
        }
    }

    /**
     * The map is built eagerly with one instance per key for the object's lifetime, and reset
     * reuses these instances through resetState. Chips without a branch in a given when fall to
     * the TFLite variant, so a Kirin device gets TfliteSuperResolution and FaceNetTfliteTask.
     */
    private val tasks: Map<String, BenchTask<*>> = mapOf(
            //图片超分辨率
            "task_super_resolution" to run {
                when {
                    isQualcomm -> SnpeSuperResolution()
                    isMediaTek -> SuperResolutionTask()
                    isExynos8825 -> EdenInference()
                    isExynos9925 -> Eden9925Inference()
                    else -> TfliteSuperResolution()
                }
            },
            //人脸识别
            "task_face_net" to run {
                when {
                    isQualcomm -> FaceNetZalroniaTask()
                    isMediaTek -> FaceEmbeddingTask()
                    isExynos8825 -> EdenFaceNetRunner()
                    isExynos9925 -> Eden9925FaceNetRunner()
                    else -> FaceNetTfliteTask()
                }
            },
            //图像分割
            "task_bokeh" to run {
                when {
                    isQualcomm -> BokehSnpeSegmenter()
                    // A MediaTek device below P skips this branch and goes on down the list; if
                    // nothing else matches, it ends at TfliteSegmenter.
                    isMediaTek && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> MultiModelTask()
                    isKirin -> SegmentationTask()
                    isExynos8825 -> EdenBokehTask()
                    isExynos9925 -> EdenNineNineTwoFiveBokehTask()
                    else -> TfliteSegmenter()
                }
            },
            //图片分类
            "task_classifier" to run {
                when {
                    isQualcomm -> ResNetClassifier()
                    isMediaTek -> ModelBenchmark()
                    isKirin -> ResnetClassifier()
                    isExynos8825 -> EdenResnetTask()
                    isExynos9925 -> Eden9925ResnetTask()
                    else -> TensorFlowClassifier()
                }
            },
            //问答
            "task_bert" to run {
                when {
                    isQualcomm -> ZalroniaBertModel()
                    isMediaTek -> GpuTfliteBertModel()
                    // Only the 9925 Exynos has a BERT branch here, so Kirin and 8825 devices get
                    // TfliteBertModel.
                    isExynos9925-> BertInference()
                    else -> TfliteBertModel()
                }
            }
    )

    /**
     * These logs run after the task map is built, because of declaration order.
     */
    init {
        Logger.e("bench", "qual socId: $rawSocId")
        Logger.e("bench", "qual hardware: $hardware")
    }

    /**
     * Results added during the current run; there is no dedup, so a result added twice counts
     * twice.
     */
    private val benchResults = arrayListOf<SingleBenchResult>()
    /**
     * Holds the previous saved run, from saveResults or loadResults; uploadResults swaps the
     * current run in while it reports.
     */
    private val lastBenchResults = arrayListOf<SingleBenchResult>()
    /**
     * Set to 1 by saveResults and to 0 by reset; it is sent as the report's completedStatus.
     */
    private var completedStatus: Int = 0
    /**
     * A step code from 0 to 5 set by onTaskSelected and sent as interruptSteps.
     */
    private var taskType = 0

    /**执行一次空方法*/
    private fun emptyHook() {

    }

    /**
     * 把分数写入下载目录
     */
    fun writeScoreFile(score: Float) {
        // Returns without writing when write permission is missing or external storage is not
        // mounted.
        val context = App.instance
        val storageWritePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        val hasWritePermission =
            ContextCompat.checkSelfPermission(context, storageWritePermission) ==
                PackageManager.PERMISSION_GRANTED
        if (!hasWritePermission) {
            return
        }

        val state = Environment.getExternalStorageState()
        if (state != Environment.MEDIA_MOUNTED) {
            return
        }
        try {
            val downloadDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )
            if (!downloadDir.exists()) {
                Logger.e("score", "download目录 不存在 ${downloadDir.path}")
                // If the directory still cannot be created, writeText throws and the catch below
                // absorbs it.
                downloadDir.mkdirs()
            }

            val scoreFile = File(downloadDir, ".a.uy1d3md4")
            // toInt truncates toward zero, so a score of 87.9 is written as "87".
            scoreFile.writeText((score.toInt()).toString())
        } catch (e: Exception) {
            // Failures are only printed; the caller gets no signal.
            e.printStackTrace()
        }
    }

    fun setCompletedStatus(completedStatus: Int) {
        this.completedStatus = completedStatus
        logDefault("completedStatus = $completedStatus")
    }

    /**保存结果*/
    fun saveResults() {
        // The status is set first so that the upload at the end reports 1.
        setCompletedStatus(1)
        // Scores are computed before the copy because computeAverageScore reads each score from
        // lastBenchResults.
        benchResults.forEach { it.calculateScore() }
        lastBenchResults.clear()
        lastBenchResults.addAll(benchResults)

        run {
            val type = Types.newParameterizedType(
                    List::class.java,
                    SingleBenchResult::class.java
            )
            val json = App.instance.moshi.adapter<List<SingleBenchResult>>(type)
                    .toJson(lastBenchResults)
            logDefault("保存结果")
            // loadResults reads this back from the same key and store.
            PrefsStore.putString("key_bench_result", json, "ai_bench")
        }
        // This averages the results just copied into lastBenchResults.
        writeScoreFile(computeAverageScore())
        emptyHook()
        // 上传跑分结果
        uploadResults(false)
    }

    /**
     * 校验所有任务
     * @return true 如果所有任务都校验通过
     * */
    fun verifyAllTasks(): Boolean {
        // all stops at the first incomplete task, so the tasks after it are neither checked nor
        // logged.
        if (tasks.isNotEmpty()) {
            return tasks.all {
                val complete = it.value.isComplete()
                logDefault("校验 ${it.value.modelPath} 结果:$complete")
                complete
            }
        }
        return true
    }

    /**添加结果*/
    fun addResult(result: SingleBenchResult) {
        benchResults.add(result)
    }

    /**重置*/
    fun reset() {
        // Drops the current run and reloads the saved one, so lastBenchResults matches storage
        // again.
        benchResults.clear()
        loadResults()
        tasks.values.forEach {
            it.resetState()
        }
        setCompletedStatus(0)
        taskType = 0
    }

    /**得到指定type的任务*/
    fun getTask(taskName: String): BenchTask<*> {
        // Throws NullPointerException for any name other than the five keys of the task map.
        return tasks[taskName]!!
    }

    /**得到上次执行结果*/
    fun getLastBenchResults(): List<SingleBenchResult> {
        // Returns a copy, so callers cannot change the internal list.
        return ArrayList(lastBenchResults)
    }

    fun taskCount(): Int {
        return tasks.size
    }

    /**计算平均跑分*/
    fun computeAverageScore(): Float {
        // With no results the score is 0 rather than the empty product 1.
        if (lastBenchResults.isEmpty()) {
            return 0f
        }
        var result = 1.0
        logDefault("算分 _lastBenchResults.size= ${lastBenchResults.size}")
        lastBenchResults.forEach {
            result *= it.score
            logDefault("it.score = ${it.score}")
        }

        // This is the geometric mean: scores 4 and 9 give 36^(1/2) = 6, and any zero score makes
        // the whole result 0.
        val score = result.pow(1.0 / lastBenchResults.size)
        return score.toFloat()
    }

    /**读取结果*/
    fun loadResults() {
        val json = PrefsStore.getString("key_bench_result", "", "ai_bench")
        // A missing or empty entry leaves lastBenchResults as it was.
        if (json == null || json.isEmpty()) {
            return
        }
        val type = Types.newParameterizedType(
                List::class.java,
                SingleBenchResult::class.java
        )
        val results: List<SingleBenchResult>? = App.instance.moshi.adapter<List<SingleBenchResult>>(
                type).fromJson(
                json)
        // A null parse result also keeps the previous results.
        if (results != null) {
            lastBenchResults.clear()
            lastBenchResults.addAll(results)
        }

    }

    /**选中一个任务*/
    fun onTaskSelected(task: BenchTask<*>) {
        // The type checks run in order, and a task that matches none of them gives 0.
        taskType = when (task) {
            is SuperResolutionBench -> 1
            is FaceNetBenchmark -> 2
            is BokehBenchmark -> 3
            is ClassifierBenchTask -> 4
            is BertQaTask -> 5
            else -> 0
        }
        // Selecting the super-resolution step (code 1) uploads nothing. Every other selection
        // uploads an interim report and then restores lastBenchResults.
        if (task !is SuperResolutionBench) {
            uploadResults(true)
        }
    }

    /**上报跑分结果*/
    private fun uploadResults(restore: Boolean) {
        if (restore) {
            // Interim reports score the current results here, because saveResults has not done so
            // yet.
            benchResults.forEach { it.calculateScore() }
        }
        val tempLastBenchResults = arrayListOf<SingleBenchResult>()
        // The previous run is kept aside so it can be put back after reporting.
        tempLastBenchResults.addAll(lastBenchResults)
        lastBenchResults.clear()
        // The current run sits in lastBenchResults for a moment so that computeAverageScore
        // averages it.
        lastBenchResults.addAll(benchResults)

        val report = BenchReport().also {
            it.averageScore = computeAverageScore()
            it.completedStatus = completedStatus
            it.interruptSteps = taskType
            // Per-task results come from each task's own result, in map order, not from
            // benchResults.
            it.results = tasks.values.map { task -> task.result }
            // The request is made inside also, before the restore below runs.
            ApiClient.request(AiServerV3, ScoresUploadRequest(it))
        }
        // 恢复现场
        if (restore) {
            // Only interim reports restore the list; after saveResults it already equals the
            // current run.
            lastBenchResults.clear()
            lastBenchResults.addAll(tempLastBenchResults)
            logDefault("恢复现场 _lastBenchResults.size=${lastBenchResults.size}")
        }
    }
}
