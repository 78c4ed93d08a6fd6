/*
 * Builds APK file paths from ids inside the app's external files folder, resolving and creating
 * that folder once and caching its path.
 */
package app.storage

import android.text.TextUtils
import app.device.FileUtil
import com.talrobex.dorvizo.App
import java.io.File

internal const val DOWNLOAD_SUBFOLDER = "apk_downloaded"
internal const val APK_EXTENSION = ".apk"

object ApkPathResolver {

    private var cachedFolderPath: String? = null

    private fun resolveCacheFolder(): String {
        val folder = App.instance.getExternalFilesDir(DOWNLOAD_SUBFOLDER)
        // A plain file with the folder's name is deleted so ensureDir can create the directory.
        if (folder?.isFile == true) {
            FileUtil.deleteFile(folder)
        }
        FileUtil.ensureDir(folder)
        return folder?.absolutePath.orEmpty()
    }

    fun getApkPath(id: String): String {
        if (TextUtils.isEmpty(id)) {
            return ""
        }
        if (cachedFolderPath == null) {
            cachedFolderPath = resolveCacheFolder()
        }
        // For id abc this returns the cached folder path plus /abc.apk.
        return File(cachedFolderPath, "$id$APK_EXTENSION").absolutePath
    }
}
