/*
 * Fetches one DownloadItem over HTTP into a temporary file beside the target, resuming from the
 * temp file's current length with a Range request, then copies the temp file to the final path and
 * deletes it. download() runs synchronously on the calling thread and reports to each registered
 * DownloadListener through onStart and onProgress, then onDone or onError. A built-in listener
 * that only logs is always first in the list. cancel() may be called from another thread; the read
 * loop checks the volatile flag after each chunk, and download() calls reset() on its return paths
 * so the flags start clear for the next call.
 */
package download

import android.text.TextUtils
import android.util.Log
import app.device.FileUtil
import reflectutil.Logger
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Okio

class Downloader(private val dataSource: DownloadItem) {

    /**
     * 监听
     */
    interface DownloadListener {
        fun onStart()
        fun onProgress(progress: Float)
        fun onDone()
        fun onError(e: Throwable)
    }

    companion object {
        private const val TAG = "FlashGet"
        /**
         * Size of each read; progress callbacks and the cancel check happen once per chunk of up
         * to this many bytes.
         */
        private const val BUFFER_SIZE = 16 * 1024
        private val client = OkHttpClient()
        private const val HEADER_CONTENT_LENGTH = "Content-Length"
        /**
         * Used when Content-Length is missing or zero: progress becomes 100*len/(len+5120), so
         * 5120 bytes read shows 50 and the value never reaches 100.
         */
        private const val DEFAULT_TOTAL_LENGTH: Long = 5 * 1024

        /**
         * For example "/a/b.apk" gives "/a/b.apk.tmp", so the partial file sits next to its
         * target.
         */
        fun toTempPath(path: String): String {
            return "$path.tmp"
        }
    }


    /**
     * Logs start, done and error events with the item id; progress events are ignored.
     */
    private var listener: DownloadListener = object : DownloadListener {
        override fun onStart() {
            Logger.e(TAG, "onStart() called " + dataSource.id)
        }

        override fun onProgress(progress: Float) {

        }

        override fun onDone() {
            Logger.e(TAG, "onDone() called " + dataSource.id)
        }

        override fun onError(e: Throwable) {
            Logger.e(TAG, "onError() called with: e = [" + Log.getStackTraceString(e) + "]" + dataSource.id)
        }
    }

    /**
     * CopyOnWriteArrayList lets addListener run on another thread while download() iterates; each
     * for loop walks a snapshot, so a listener added mid-download only gets calls from later
     * loops.
     */
    private val listeners = CopyOnWriteArrayList(listOf(listener))

    private val tempPath: String = toTempPath(dataSource.filePath)

    @Volatile
    private var cancelled: Boolean = false

    /**
     * Only sets the flag; the loop notices it after the next chunk is written, and the temp file
     * is kept for a later resume unless removed is also true.
     */
    fun cancel() {
        this.cancelled = true
    }

    /**
     * When true at the moment a cancel is noticed, the cancel is reported as FileRemovedException
     * and the temp file is deleted.
     */
    @Volatile
    private var removed: Boolean = false

    fun addListener(listener: DownloadListener): Boolean {
        return listeners.add(listener)
    }

    /**
     * A cancel() made before download() starts is not cleared first, so that run stops after its
     * first chunk.
     */
    private fun reset() {
        cancelled = false
        removed = false
    }

    class DownloadAbortedException(reason: String) : RuntimeException(reason)

    class FileRemovedException(reason: String) : RuntimeException(reason)

    fun download() {
        val target = File(dataSource.filePath)
        /**
         * An existing target counts as finished: no request is made and listeners get only onDone.
         */
        if (target.exists()) {
            for (l in listeners) {
                l.onDone()
            }
            reset()
            return
        }

        val tmp = File(tempPath)
        var len: Long = 0
        /**
         * The bytes already in the temp file become the resume offset; 3000 kept bytes give the
         * header "bytes=3000-".
         */
        if (tmp.exists()) {
            len = tmp.length()
        } else {
            val parentPath = tmp.parent
            FileUtil.ensureDirPath(parentPath)
            try {
                val created = tmp.createNewFile()
                Logger.log(TAG, "created:  dest  :: $created  $tmp")
            } catch (e: IOException) {
                for (l in listeners) {
                    l.onError(e)
                }
                reset()
                return
            }

        }

        for (l in listeners) {
            l.onStart()
        }
        for (l in listeners) {
            l.onProgress(0f)
        }

        /**
         * Open-ended range from len to the end; with len 0 it asks for the whole file.
         */
        val range = String.format("bytes=%s-", len)

        try {
            val request = Request.Builder().url(dataSource.url).get().header("Range", range).build()

            // execute() blocks the calling thread until the response headers arrive.
            val response = OkHttpClient().newCall(request).execute()
            val statusCode = response.code()
            val totalValue = response.header(HEADER_CONTENT_LENGTH, "")
            Logger.log(TAG, "status code : $statusCode totalLength:$totalValue len:$len protocol : ${response.protocol()}")
            // An error status (such as 404 or 416) carries no part of the file.
            if (!response.isSuccessful) {
                response.close()
                throw IOException("download failed with status $statusCode")
            }
            // Only 206 resumes at len; a server that ignores the range sends the whole file.
            if (statusCode != 206) {
                len = 0
            }

            // A 206 response's Content-Length counts only the remaining bytes, so len is added
            // back: 3000 kept plus 7000 sent gives 10000. A missing header leaves 0.
            var totalLength = 0
            if (!TextUtils.isEmpty(totalValue)) {
                totalLength = totalValue?.toInt()?:0
                if (totalLength != 0) {
                    totalLength += len.toInt()
                }
            }
            for (l in listeners) {
                // With 3000 of 10000 bytes already present this first report is 30.
                l.onProgress(100.0f * len / if (totalLength == 0) len + DEFAULT_TOTAL_LENGTH else totalLength.toLong())
            }

            val body = response.body()
            val input = body!!.byteStream()
            // Appends, so new bytes follow those kept from an earlier attempt; from 0 it starts
            // the temp file over.
            val os = Okio.buffer(if (len == 0L) Okio.sink(tmp) else Okio.appendingSink(tmp))

            val buf = ByteArray(BUFFER_SIZE)
            var r: Int
            try {
                while (true){
                    r = input.read(buf)
                    if(r == -1) break
                    os.write(buf, 0, r)

                    len += r.toLong()
                    for (l in listeners) {
                        l.onProgress(100.0f * len / if (totalLength == 0) len + DEFAULT_TOTAL_LENGTH else totalLength.toLong())
                    }

                    // Checked after the chunk is written and reported, so cancelling keeps every
                    // byte received so far.
                    if (cancelled) {
                        val e = if (removed)
                            FileRemovedException("download file was removed")
                        else
                            DownloadAbortedException("download was aborted by user")
                        for (l in listeners) {
                            l.onError(e)
                        }
                        try {
                            input.close()
                            os.flush()
                            os.close()
                            // Only a removal deletes the temp file; a plain cancel leaves it to
                            // resume from.
                            if (removed) {
                                FileUtil.deleteFile(tmp)
                            }
                        } catch (ioe: Throwable) {
                            Logger.logError(TAG, ioe)
                        }

                        // Returning here still runs the inner finally, which closes the streams
                        // again, and the outer finally, which resets the flags; no copy and no
                        // onDone happen.
                        return
                    }
                }
                input.close()
                os.flush()
                os.close()
            } finally {
                // Also closed when a read or write throws; a second close does nothing.
                input.close()
                os.close()
            }

            // The temp file is deleted only after the copy to the target.
            FileUtil.copyFile(tmp, target)
            FileUtil.deleteFile(tmp)
            for (l in listeners) {
                l.onDone()
            }
        } catch (e: IOException) {
            for (l in listeners) {
                l.onError(e)
            }
        } finally {
            reset()
        }
    }
}
