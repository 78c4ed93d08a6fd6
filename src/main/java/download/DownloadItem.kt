/*
 * Holds one download task's id, source url and destination path, and rejects empty values or an
 * unparseable url at construction. Status and progress are private and start at defaults; they are
 * read only by toString.
 */
package download

import android.text.TextUtils
import okhttp3.HttpUrl

/**
 * 下载任务真实的数据
 */
class DownloadItem constructor(val id: String, val url: String, val filePath: String) {

    init {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) {
            throw IllegalArgumentException("DownloadItem id/url/filePath is empty.")
        }
        // HttpUrl.parse returns null for anything that is not an http or https URL, so other
        // schemes fail here with IllegalArgumentException.
        require(HttpUrl.parse(url) != null) { "DownloadItem unexpected url: $url" }
    }

    /**
     * 状态
     */
    private var status = DownloadStatus.getStatus()

    /**
     * 进度
     */
    private var progress: Float = 0f

    override fun toString(): String {
        return ("DownloadItem{" + "id='" + id + '\'' + ", url='" + url + '\'' +
                ", filePath='" + filePath + '\'' + ", status=" + status + ", progress=" + progress + '}')
    }
}
