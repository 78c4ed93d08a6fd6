/*
 * A fixed-size dialog that shows download progress as a percentage. It receives progress updates
 * through ProgressDialogs.ProgressListener. Its cancel button only dismisses it. Detaching the
 * window then notifies the DownloadListener, if one is set, so that listener hears about every
 * dismissal, not just the cancel button.
 */
package download.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import app.util.DisplayUtils
import app.update.ProgressDialogs
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.databinding.DialogDownloadUpdateBinding

class DownloadProgressDialog(context: Context) : Dialog(context, R.style.dialog),
    ProgressDialogs.ProgressListener {
    private var listener: DownloadListener? = null
    private lateinit var binding: DialogDownloadUpdateBinding
    private fun dismissOnClick(dialog: DownloadProgressDialog, v: View?) {
        dialog.dismiss()
    }

    override fun onProgress(maxProgress: Float, progress: Float, indeterminate: Boolean) {
        // Updates that arrive before onCreate has inflated the views are dropped.
        if (this::binding.isInitialized.not())
            return
        // For example, progress 30 of 120 gives 25. A maxProgress of 0 yields NaN (0) or infinity
        // (Int.MAX_VALUE) after toInt.
        val progressInt = if (indeterminate) 100 else (progress / maxProgress * 100).toInt()
        binding.progressBar.progress = progressInt
        binding.progressText.text = context.getString(
            R.string.updateProgressNum,
            progressInt
        )
    }

    fun resetProgress() {
        onProgress(100f, 0f, false)
    }

    fun setListener(listener: DownloadListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogDownloadUpdateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setCanceledOnTouchOutside(false)
        binding.cancelButton.setOnClickListener { v: View? ->
            dismissOnClick(
                this,
                v
            )
        }
        binding.progressBar.max = 100
        // Starts the bar and text at 0 percent.
        onProgress(100f, 0f, false)
    }


    /**
     * Runs on any dismissal, including the cancel button.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (listener != null) {
            listener!!.onCancel()
        }
    }

    override fun onStart() {
        super.onStart()
        val window = window
        if (window != null) {
            val params = window.attributes
            // Sizes go through DisplayUtils.dpToPx and are applied in onStart, after the content
            // view has been set in onCreate.
            params.width = DisplayUtils.dpToPx(300f)
            params.height = DisplayUtils.dpToPx(180f)
            window.attributes = params
        }
    }
}
