/*
 * Asks the server for a newer app version, offers it in a dialog and then downloads and installs
 * it. If the reply is invalid or holds no newer version, the user sees an up-to-date toast
 * instead. Confirming runs checkAndUpdate, which reuses a matching downloaded APK or downloads
 * with a progress dialog. This class listens to both the downloader and the progress dialog.
 */
package app.update

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.view.Gravity
import android.widget.Button
import androidx.core.content.ContextCompat
import analytics.AiServerV2
import analytics.ParamKeys
import app.device.LocaleUtil
import reflectutil.Logger
import api.ApiClient
import app.util.showToast
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.model.UpdateBean
import download.dialog.DownloadListener
import download.dialog.DownloadProgressDialog
import download.dialog.UpdateDialog
import java.io.File
import org.json.JSONException
import org.json.JSONObject
import server.ServerRequest

class ApkUpdater(val activity: Activity) : ApkDownloader.ApkDownloadListener, DownloadListener {

    /**
     * Set while an update dialog is open and cleared on dismissal, so only one dialog shows at a
     * time.
     */
    private var dialogShow = false
    private val downloader = ApkDownloader(activity)
    private var updateBean = UpdateBean()
    /**
     * Created lazily in checkAndUpdate before startDownload, which relies on that order for its
     * non-null assertion.
     */
    private var progressDialog: DownloadProgressDialog? = null

    private fun startDownload(url: String) {
        // If either storage permission is missing, neither the dialog nor the download starts.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            showToast(R.string.updateNoPermissionStorage)
            return
        }
        progressDialog!!.show()
        downloader.setListener(this)
        downloader.download(url)
    }

    private fun checkAndUpdate() {
        // When this holds, the flow stops after requestInstall and no download is attempted.
        if (ApkInstallUtils.canInstall()) {
            ApkInstallUtils.requestInstall(activity)
            return
        }

        // An already downloaded APK of the offered version is installed directly
        val file = File(ApkDownloader.DOWNLOAD_APK_PATH)
        // A version mismatch, including a missing APK, leads to a fresh download to the same path.
        val apkVersion = ApkInstallUtils.getApkVersion(activity, file)
        if (updateBean.new_appver == apkVersion) {
            ApkInstallUtils.installApk(activity, ApkDownloader.DOWNLOAD_APK_PATH)
            return
        }

        if (progressDialog == null) {
            progressDialog = DownloadProgressDialog(activity).apply {
                setListener(this@ApkUpdater)
            }
        }
        // Clears the previous attempt's progress, since the dialog is reused.
        progressDialog?.resetProgress()
        startDownload(updateBean.url)
    }

    fun requestUpdateConfig() {
        val request = object : ServerRequest() {
            @Throws(JSONException::class)
            override fun getParams(): JSONObject {
                return JSONObject().apply {
                    // onResponse checks the offered version against this same value, 43.
                    put("appver", 43)
                    put("channel", "xiaomi")
                    put("sysver", Build.VERSION.SDK_INT)
                    put("rom", Build.DISPLAY)
                }
            }

            override fun onResponse(success: Boolean, jsonObject: JSONObject?): Boolean {
                // Failed calls, a nonzero errno, a destroyed activity, missing data and versions
                // of 43 or lower all end in the up-to-date toast.
                if (success && jsonObject != null && jsonObject.optInt(ParamKeys.errnoKey, -1) == 0 && !activity.isDestroyed) {
                    Logger.e("DownApkHelper", "__${jsonObject}")
                    jsonObject.optJSONObject(ParamKeys.dataKey)?.let { data ->
                        updateBean = UpdateBeanParser.parseUpdateBean(data)
                        if (updateBean.new_appver > 43) {
                            // Chinese locales get update_info and all others get update_info_en.
                            val info = if (LocaleUtil.isChinese()) {
                                UpdateBean.getUpdateInfoInStr(updateBean.update_info)
                            } else {
                                UpdateBean.getUpdateInfoInStr(updateBean.update_info_en)
                            }
                            showUpdateDialog(info)
                            return true
                        }
                    }
                }
                showToast(R.string.updateIsLatestVersion)
                return true
            }

            override fun getApiName(): String {
                return "getUpdateConfig"
            }
        }
        ApiClient.request(AiServerV2, request)
    }

    private fun showUpdateDialog(info: String) {
        if (dialogShow) return
        dialogShow = true

        val updateDialog = UpdateDialog(activity, activity.getString(R.string.updateTitleTip), info).apply {
            cancelButton.text = activity.getString(R.string.updateNextTime)
            cancelButton.setBackgroundResource(R.drawable.dialog_update_cancel_btn_bg)
            confirmButton.text = activity.getString(R.string.updateNow)
            contentView.gravity = Gravity.LEFT

            // The left button has an empty handler; only the right one runs checkAndUpdate.
            setListener(object : UpdateDialog.UpdateDialogListener {
                override fun onRightClick(button: Button?) = checkAndUpdate()
                override fun onLeftClick(button: Button?) {}
            })

            setOnDismissListener {
                dialogShow = false
            }
        }
        updateDialog.show()
    }

    override fun onDownloadError(e: Exception?) {
        Logger.e("DownApkHelper", "${e?.message}")
        showToast(R.string.updateFail)
        // Because checkAndUpdate resets this dialog, a later confirm can retry.
        progressDialog?.dismiss()
    }

    override fun onDownloadStart() {
        Logger.e("DownApkHelper", "Start")
    }

    override fun onDownloadFinish() {
        progressDialog?.dismiss()
        downloader.stop()
        // The dialog is dismissed and the downloader stopped before installing from the fixed
        // download path.
        ApkInstallUtils.installApk(activity, ApkDownloader.DOWNLOAD_APK_PATH)
    }

    override fun onDownloadProgress(progress: Float, speed: Float, finish: Boolean) {
        Logger.e("DownApkHelper", "$progress;$speed;$finish")
        // Forwards progress against a fixed total of 100.
        progressDialog?.onProgress(100f, progress, finish)
    }

    override fun onCancel() {
        // The progress dialog calls this because checkAndUpdate registered this class as its
        // listener.
        downloader.cancel()
    }

    companion object ChannelInfo {
        val CHANNEL = "play"
    }
}
