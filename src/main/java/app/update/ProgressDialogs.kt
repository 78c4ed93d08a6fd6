package app.update

object ProgressDialogs {
    /**
     * Shows progress out of maxProgress; indeterminate shows it as complete.
     */
    interface ProgressListener {
        fun onProgress(maxProgress: Float, progress: Float, indeterminate: Boolean)
    }
}
