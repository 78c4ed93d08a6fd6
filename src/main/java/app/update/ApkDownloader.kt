package app.update

import android.content.Context
import app.storage.ApkPathResolver
import android.os.Handler
import android.os.Looper
import api.ApiClient
import okhttp3.Call
import okhttp3.Request
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Downloads the update APK to DOWNLOAD_APK_PATH (through a .tmp file) on a background thread. The
 * listener hears on the main thread; progress is in percent, speed in bytes per second.
 */
class ApkDownloader(context: Context) {

    interface ApkDownloadListener {
        fun onDownloadStart()
        fun onDownloadProgress(progress: Float, speed: Float, finish: Boolean)
        fun onDownloadFinish()
        fun onDownloadError(e: Exception?)
    }

    private val mainHandler = Handler(context.mainLooper)
    private var listener: ApkDownloadListener? = null

    @Volatile
    private var call: Call? = null

    fun setListener(listener: ApkDownloadListener?) {
        this.listener = listener
    }

    fun download(url: String) {
        val call = ApiClient.okHttpClient().newCall(Request.Builder().url(url).build())
        this.call = call
        post { onDownloadStart() }
        thread(name = "apk-download") {
            val target = File(DOWNLOAD_APK_PATH)
            val tmp = File("$DOWNLOAD_APK_PATH.tmp")
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $url")
                    val body = response.body()!!
                    val total = body.contentLength()
                    target.parentFile?.mkdirs()
                    val start = System.nanoTime()
                    var done = 0L
                    var shownPercent = -1
                    body.byteStream().use { input ->
                        tmp.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                val percent = if (total > 0) (done * 100 / total).toInt() else 0
                                if (percent != shownPercent) {
                                    shownPercent = percent
                                    val speed = speed(done, start)
                                    post { onDownloadProgress(percent.toFloat(), speed, false) }
                                }
                            }
                        }
                    }
                    if (!tmp.renameTo(target)) throw IOException("cannot move $tmp to $target")
                    val speed = speed(done, start)
                    post {
                        onDownloadProgress(100f, speed, true)
                        onDownloadFinish()
                    }
                }
            } catch (e: Exception) {
                tmp.delete()
                if (!call.isCanceled) post { onDownloadError(e) }
            }
        }
    }

    /**
     * Aborts a download still running; a finished one is kept.
     */
    fun cancel() {
        call?.cancel()
    }

    /**
     * Aborts a download still running and stops telling the listener.
     */
    fun stop() {
        cancel()
        listener = null
    }

    private fun speed(bytes: Long, startNanos: Long): Float {
        val seconds = (System.nanoTime() - startNanos) / 1e9f
        return if (seconds > 0) bytes / seconds else 0f
    }

    private fun post(block: ApkDownloadListener.() -> Unit) {
        mainHandler.post { listener?.block() }
    }

    companion object {
        /**
         * In the public Download folder (the storage permissions ApkUpdater checks are for it).
         */
        val DOWNLOAD_APK_PATH: String
            get() = ApkPathResolver.getApkPath("dorvizo_update")
    }
}
