/*
 * Checks whether this device's benchmark resources are already in place and, if not, fetches a
 * download URL, downloads a zip, unzips and verifies it, then opens the guide screen. The status
 * property is the shared state: the button handler (onToggleDownload), DownloadCallback and
 * unzipResource all route through it, and its setter keeps the button label in step. The normal
 * path is startCheck, then ResourceFetchTask, checkDownloadUrl, handleUrl, startDownload,
 * DownloadCallback and finally unzipResource. The dialogs and view binding are set up in
 * initContent and must exist before any of these run.
 */
package com.talrobex.dorvizo.ai.page

import analytics.AiServerV3
import analytics.StatisticsReporter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import api.ApiClient
import dorvizo.BenchManager
import func.Callback
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.result.SettingsActivity
import com.talrobex.dorvizo.databinding.ActivityCheckingBinding
import app.device.DeviceUtil
import app.device.FileUtil
import app.util.StorageUtil
import dialog.ConfirmDialog
import download.dialog.UpdateDialog
import download.DownloadItem
import download.Downloader
import reflectutil.Logger
import app.util.NetworkUtils
import ai.AiResourceRequest
import app.download.DownloadState
import app.util.ActivityNavigator
import app.util.cancelIfRunning
import app.util.dismissIfShowing
import app.util.showToast
import app.util.logDefault
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CheckingActivity : BaseActivity() {
    private lateinit var viewBinding: ActivityCheckingBinding

    private lateinit var notSupportDialog: ConfirmDialog
    private lateinit var spaceNotEnoughDialog: ConfirmDialog
    private lateinit var noWifiDialog: UpdateDialog
    private lateinit var quitDialog: UpdateDialog

    /**
     * The initializer writes the backing field directly, so the setter first runs on a later
     * assignment, when viewBinding exists. Downloaded and UnZipped change only the label, and
     * UnZipping changes only the description text, so the button keeps its earlier visibility in
     * those states.
     */
    var status = DownloadState.NotStart
        set(value) {
            when (value) {
                DownloadState.NotStart -> {
                    viewBinding.bench.visibility = View.VISIBLE
                    viewBinding.bench.setText(R.string.ai_start_bench)
                }
                DownloadState.Pause -> {
                    // A pause_eval event is reported every time Pause is assigned, including
                    // repeated pauses of the same download.
                    StatisticsReporter.reportStatics("ai_bench", "pause_eval", BenchManager.socId)
                    viewBinding.bench.visibility = View.VISIBLE
                    viewBinding.bench.setText(R.string.ai_start_bench)
                }
                DownloadState.Downloading -> {
                    viewBinding.bench.visibility = View.VISIBLE
                    viewBinding.bench.setText(R.string.ai_stop_bench)
                }
                DownloadState.Downloaded -> {
                    viewBinding.bench.setText(R.string.ai_please_wait)
                }
                DownloadState.UnZipping -> {
                    viewBinding.downloadDescText.visibility = View.GONE
                }
                DownloadState.UnZipped -> {
                    viewBinding.bench.setText(R.string.ai_start_bench)
                }
                DownloadState.Failed -> {
                    viewBinding.bench.visibility = View.VISIBLE
                    viewBinding.bench.setText(R.string.ai_start_bench)
                }
            }
            field = value
        }
    /**
     * Filled by checkDownloadUrl after the first successful fetch, so a later startCheck skips the
     * server request and goes straight to handleUrl.
     */
    private var downloadUrl: String = ""

    /**
     * Zip path is ai_data/resource.zip in app-specific external storage. unzipResource extracts
     * into this same ai_data directory.
     */
    private val resourceFilePath by lazy {
        File(getExternalFilesDir("ai_data"), "resource.zip").absolutePath
    }

    /**
     * Adds nothing to AiResourceRequest. It only passes on the device type name and the callback
     * that receives the URL.
     */
    private class ResourceFetchTask(resourceName: String, callback: Callback<String, Void>) :
        AiResourceRequest(resourceName, callback)

    /**
     * Holds the activity directly. View and status updates are launched on Main because the
     * listener is not bound to a thread here.
     */
    class DownloadCallback(private val activity: CheckingActivity) : Downloader.DownloadListener {
        override fun onStart() {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                activity.viewBinding.downloadProcessView.progress = 0
                activity.status = DownloadState.Downloading
            }
        }

        override fun onProgress(progress: Float) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                // The float percent is truncated, so 45.7 shows as "45%" and sets the bar to 45.
                activity.viewBinding.processProgressText.text = String.format("%d%%", progress.toInt())
                activity.viewBinding.downloadProcessView.progress = progress.toInt()
            }
        }

        override fun onDone() {
            Logger.log("check_log", "download done")
            activity.lifecycleScope.launch(Dispatchers.Main) {
                activity.viewBinding.processProgressText.text = String.format("%d%%", 100)
                activity.viewBinding.downloadProcessView.progress = 100
                activity.status = DownloadState.Downloaded
            }
            // This call runs on whatever thread delivered onDone, not on Main. Only the status
            // and progress updates above are posted to Main.
            activity.unzipResource()
        }

        override fun onError(e: Throwable) {
            Logger.log("check_log", "download error: ${e.message}")
            // cancel() from pause, from the quit dialog or from onDestroy ends up here. The status
            // set by that caller, Pause or finish, is left untouched.
            if (e is Downloader.DownloadAbortedException) {
                // 手动取消下载时不更新状态
            } else {
                // GlobalScope keeps this launch alive past destruction, so the isDestroyed check
                // is what stops it from touching the views then.
                GlobalScope.launch(Dispatchers.Main) {
                    if (!activity.isDestroyed) {
                        activity.status = DownloadState.Failed
                    }
                }
            }
        }
    }

    /**
     * Written from an IO coroutine in startDownload and read on the main thread by the cancel
     * paths. Once created, it is reused for every resume after a pause.
     */
    @Volatile
    var downloadTask: Downloader? = null

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        viewBinding = ActivityCheckingBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        // 资源已校验通过时直接进入后续界面，否则清理数据目录
        lifecycleScope.launch {
            // Runs concurrently with initViews below, since launch returns at once. If
            // isUnsupported is true, or verification fails, the whole external files directory is
            // wiped.
            withContext(Dispatchers.IO) {
                if (!isUnsupported() && BenchManager.verifyAllTasks()) {
                    openSuperResolution()
                } else {
                    clearDataDir()
                }
            }
        }

        initViews()

        initDialogs()
    }

    /**
     * Any returning result restarts the check, whatever the request or result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        startCheck()
    }

    /**
     * 用户点按钮时的处理
     */
    private fun onToggleDownload() {
        // Maps the one button to the current state. Idle, paused or failed starts a check,
        // downloading pauses, the unzip phases only ask the user to wait, and UnZipped moves on.
        when (status) {
            DownloadState.NotStart, DownloadState.Pause, DownloadState.Failed -> {
                startCheck()
            }
            DownloadState.Downloading -> {
                // The cancel arrives in onError as DownloadAbortedException, which leaves the
                // Pause set on the next line in place.
                downloadTask?.cancel()
                status = DownloadState.Pause
            }
            DownloadState.Downloaded, DownloadState.UnZipping -> {
                showToast(R.string.ai_please_wait)
            }
            DownloadState.UnZipped -> {
                openSuperResolution()
            }
        }
    }

    private fun startCheck() {
        // The architecture check comes first. Its dialog can only exit the activity.
        if (DeviceUtil.isX86()) {
            notSupportDialog.show()
            return
        }
        // A download already under way keeps its status, so the guard below still sees it.
        if (status != DownloadState.Downloading && status != DownloadState.Downloaded && status != DownloadState.UnZipping) {
            status = DownloadState.NotStart
        }
        // On failure, checkStorageSpace has already shown the blocking dialog, so nothing more
        // happens here.
        if (checkStorageSpace()) {
            lifecycleScope.launch(Dispatchers.IO) {
                // 可能已经有下载好的资源
                if (BenchManager.verifyAllTasks()) {
                    // True when earlier extracted resources still verify, so no download is
                    // needed.
                    openSuperResolution()
                } else if (status == DownloadState.Downloading || status == DownloadState.Downloaded || status == DownloadState.UnZipping) {
                    // 如果是被重复执行的
                } else {
                    // The first check asks the server for the URL, and the response is handled by
                    // checkDownloadUrl.
                    if (downloadUrl.isEmpty()) {
                        ApiClient.request(AiServerV3, ResourceFetchTask(BenchManager.deviceTypeName) { result ->
                            checkDownloadUrl(result)
                        })
                    } else {
                        // handleUrl may show a dialog, which needs the main thread.
                        withContext(Dispatchers.Main) { handleUrl(downloadUrl) }
                    }
                }
            }
        } else {
            // 不够的情况下 checkStorageSpace 方法会展示一个 dialog.
            // 一旦用户点了取消会 activity finish.
        }
    }

    private fun checkStorageSpace(): Boolean {
        val extStorageSpace = StorageUtil.getAvailableSpace()
        // 至少 500MB
        val hasEnoughSpace = extStorageSpace > 524288000L
        if (!hasEnoughSpace) {
            spaceNotEnoughDialog.show()
        }
        return hasEnoughSpace
    }

    /**
     * Scales the view from 1 up to scale and back forever. For example, 1.2f with 1000 ms grows by
     * 20% over one second, then shrinks over the next.
     */
    private fun createPulseAnimator(view: View, scale: Float, duration: Long): AnimatorSet {
        // 通过属性动画放大图片
        val scaleXAnimator = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, scale).apply {
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
        }
        val scaleYAnimator = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, scale).apply {
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
        }

        val result = AnimatorSet()
        result.duration = duration
        result.playTogether(scaleXAnimator, scaleYAnimator)

        return result
    }

    /**
     * The animators are lazy so they are built only after viewBinding is inflated. initViews
     * starts them and onDestroy cancels them.
     */
    private val middleOvalAnimator: AnimatorSet by lazy {
        createPulseAnimator(viewBinding.brightMiddleOval, 1.2f, 1000)
    }
    private val innerOneAnimator: AnimatorSet by lazy {
        createPulseAnimator(viewBinding.centerInner1, 1.02f, 1300)
    }
    private val innerTwoAnimator: AnimatorSet by lazy {
        createPulseAnimator(viewBinding.centerInner2, 1.1f, 1200)
    }
    private val innerThreeAnimator: AnimatorSet by lazy {
        createPulseAnimator(viewBinding.centerInner3, 1.13f, 1000)
    }

    override fun onBackPressed() {
        // The quit prompt appears only while downloading and only if it is not already open. In
        // every other case, back leaves normally.
        if (!quitDialog.isShowing && status == DownloadState.Downloading) {
            quitDialog.show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The dialogs are dismissed here so none stays attached to the destroyed window.
        super.onDestroy()
        // Like the quit dialog's cancel, this ends as DownloadAbortedException, so nothing is unzipped.
        downloadTask?.cancel()
        quitDialog.dismissIfShowing()
        spaceNotEnoughDialog.dismissIfShowing()
        noWifiDialog.dismissIfShowing()
        notSupportDialog.dismissIfShowing()
        middleOvalAnimator.cancelIfRunning()
        innerOneAnimator.cancelIfRunning()
        innerTwoAnimator.cancelIfRunning()
        innerThreeAnimator.cancelIfRunning()
    }

    private fun clearDataDir() {
        // The empty name selects the root of the app's external files directory, so ai_data and
        // everything beside it are deleted.
        App.instance.getExternalFilesDir("")?.let {
            FileUtil.deleteRecursively(it)
        }
    }

    private fun startDownload(url: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            // The Downloader and its listener are created once. Later calls only call download()
            // again to resume with the same item and path.
            if (downloadTask == null) {
                val downloadItem = DownloadItem(
                    "ai_resource",
                    url,
                    resourceFilePath
                )
                downloadTask = Downloader(downloadItem).apply {
                    addListener(CheckingActivity.DownloadCallback(this@CheckingActivity))
                }
            }
            downloadTask?.download()
        }
    }

    private fun openSuperResolution() {
        // Resets benchmark state before opening the guide on task_super_resolution. finish() keeps
        // this screen out of the back stack.
        BenchManager.reset()
        GuideBenchActivity.start(this, "task_super_resolution")
        finish()
    }

    private fun initDialogs() {
        // Both confirm dialogs cannot be cancelled, and their only button finishes the activity.
        notSupportDialog = ConfirmDialog(
            this,
            R.string.warning,
            R.string.ai_check_failed_cpu_arch,
        ).apply {
            setButtonText(R.string.exit)
            setButtonClickListener { finish() }
            setCancelable(false)
        }

        spaceNotEnoughDialog = ConfirmDialog(
            this,
            R.string.warning,
            R.string.sdcard_space_not_enough
        ).apply {
            setButtonText(R.string.abort)
            setButtonClickListener { finish() }
            setCancelable(false)
        }

        // Its listener is set later, in handleUrl, and replaced on each call so that Continue
        // starts the current URL.
        noWifiDialog = UpdateDialog(this, R.string.warning, R.string.dialog_tip).apply {
            setCancelable(false)
            setButtonText(R.id.btn_right, R.string.dialog_continue)
            setButtonText(R.id.btn_left, R.string.cancel)
        }

        quitDialog = UpdateDialog(this, R.string.warning, R.string.ai_download_confirm_exit_desc).apply {
            setButtonText(R.id.btn_left, R.string.exit)
            setButtonText(R.id.btn_right, R.string.ai_download_confirm_exit_right)
            setListener(object : UpdateDialog.UpdateDialogListener {
                override fun onLeftClick(btnLeft: Button?) {
                    // Cancels first so the download ends as DownloadAbortedException, then reports
                    // end_eval and leaves.
                    downloadTask?.cancel()
                    StatisticsReporter.reportStatics("ai_bench", "end_eval", BenchManager.socId)
                    finish()
                }

                override fun onRightClick(btnRight: Button?) {
                }
            })
        }
    }

    private fun initViews() {
        viewBinding.device.text = App.instance.getMarketName()

        viewBinding.bench.setOnClickListener {
            if (isUnsupported()) {
                showToast(R.string.not_supported)
            } else {
                onToggleDownload()
            }
        }

        viewBinding.topTitle.setting.setOnClickListener {
            ActivityNavigator.startActivity(this, SettingsActivity::class.java)
        }

        middleOvalAnimator.start()

        // Staggers the inner pulses. Inner 1 starts at 0 ms, inner 2 at 160 ms and inner 3 at 420
        // ms. The delays stop if the lifecycle scope is cancelled.
        lifecycleScope.launch {
            innerOneAnimator.start()
            delay(160)
            innerTwoAnimator.start()
            delay(260)
            innerThreeAnimator.start()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Rechecks each requested permission instead of reading grantResults. Any permission still
        // denied closes the screen.
        var denyCount = 0
        for (p in permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED)
                denyCount++
        }

        if (denyCount == 0) {
            startCheck()
        } else {
            finish()
        }
    }

    /**
     * Runs on the thread that delivered onDone, not on Main. The zip is deleted after extraction
     * whether or not the unzip succeeded.
     */
    fun unzipResource() {
        // 删除原有资源，保留下载的压缩包
        File(resourceFilePath).let { file ->
            file.parentFile?.listFiles()?.let { files ->
                files.filter { it.name != "resource.zip" }.run {
                    forEach { FileUtil.deleteRecursively(it) }
                }
            }
        }

        // The result is kept and checked on Main below, after a one-second UnZipping display.
        val unzipResult = FileUtil.unzip(
            File(resourceFilePath),
            getExternalFilesDir("ai_data")
        )
        FileUtil.deleteFile(File(resourceFilePath))

        lifecycleScope.launch(Dispatchers.Main) {
            status = DownloadState.UnZipping
            delay(1000)
            // If the user has left the screen during the wait, it closes without verifying, and a
            // later visit rechecks from initContent.
            if (!this@CheckingActivity.isResumed) {
                finish()
            } else if (!this@CheckingActivity.isDestroyed) {
                // Both a successful unzip and full task verification are required. On failure the
                // bar resets to 0 and the data is wiped, while the cached downloadUrl lets a retry
                // skip the fetch.
                val verify = unzipResult && BenchManager.verifyAllTasks()
                if (verify) {
                    logDefault("解压完成")
                    status = DownloadState.UnZipped
                    openSuperResolution()
                } else {
                    status = DownloadState.Failed
                    showToast(R.string.file_verification_failed)
                    viewBinding.downloadProcessView.progress = 0
                    clearDataDir()
                }
            }
        }
    }

    /**
     * This returns Void? only to fit Callback<String, Void>, and the value is always null. A
     * null or empty URL marks the download Failed.
     */
    private fun checkDownloadUrl(url: String?): Void? {
        // A response arriving after destruction is ignored, so views and status are not touched.
        if (!isDestroyed) {
            if (url.isNullOrEmpty()) {
                status = DownloadState.Failed
            } else {
                Logger.log("dev", "download url: $url")
                downloadUrl = url
                handleUrl(url)
            }
        }
        return null
    }

    /**
     * The result is exactly BenchManager.isHighEnd. When it is true, the button only shows
     * a toast.
     */
    private fun isUnsupported(): Boolean {
        return BenchManager.isHighEnd
    }

    private fun handleUrl(url: String) {
        // Wi-Fi downloads at once, and status changes only when onStart reports Downloading.
        // Mobile data waits for the dialog, and no network marks the attempt Failed.
        if (NetworkUtils.isWifiConnected()) {
            startDownload(url)
        } else if (NetworkUtils.isMobileConnected()) {
            noWifiDialog.setListener(object : UpdateDialog.UpdateDialogListener {
                override fun onLeftClick(btnLeft: Button?) {
                }

                override fun onRightClick(btnRight: Button?) {
                    // Set here before startDownload so that a repeated startCheck sees a download
                    // in progress. Cancel leaves the status as it was.
                    status = DownloadState.Downloading
                    startDownload(url)
                }
            })
            noWifiDialog.show()
        } else {
            status = DownloadState.Failed
        }
    }
}
