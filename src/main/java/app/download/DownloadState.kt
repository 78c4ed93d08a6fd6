/*
 * Stages of a download, from not started through unzipped, plus Failed.
 */
package app.download

enum class DownloadState{
    NotStart,
    Pause,
    Downloading,

    Downloaded,
    UnZipping,
    UnZipped,
    Failed
}
