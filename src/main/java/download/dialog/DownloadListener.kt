/*
 * Callback that the download progress dialog invokes through onCancel when its window is detached.
 */
package download.dialog

interface DownloadListener {
    fun onCancel()
}
