/*
 * Supplies the initial status value that every new DownloadItem starts with.
 */
package download

/**
 * 下载任务的状态
 */
internal object DownloadStatus {

    /**
     * 默认任务状态
     */
    private const val DEFAULT_STATUS = 0

    fun getStatus(): Int = DEFAULT_STATUS

}
