package com.talrobex.dorvizo.ai.page

import android.widget.Button
import app.util.ActivityNavigator
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.result.ResultActivity
import com.talrobex.dorvizo.ai.score.ScoreManager
import com.talrobex.dorvizo.common.util.CompatChecker
import download.dialog.UpdateDialog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base of the older benchmark's screens in ai.page.bench: the stop dialog, the run's model folder, and the
 * way out to the result page.
 */
abstract class InferPage : BaseActivity() {
    abstract val tag: String

    /** Set once the user stops the benchmark; callbacks after that leave the page and the scores alone. */
    @Volatile
    var isStopped = false
        private set

    private val finished = AtomicBoolean(false)

    /** The model folder of this run, null when the resources have none. */
    val model: String? get() = ScoreManager.current().model()

    /** Neither stopped nor finishing. */
    val isAlive: Boolean get() = !isStopped && !isFinishing && !isDestroyed

    /** Asks whether to stop the benchmark; shown by back and by the widget's stop button. */
    val stopDialog: UpdateDialog by lazy {
        UpdateDialog(this, R.string.warning, R.string.ai_stop_bench_or_not).apply {
            setButtonText(R.id.btn_left, R.string.yes)
            setButtonText(R.id.btn_right, R.string.no)
            setListener(object : UpdateDialog.UpdateDialogListener {
                override fun onLeftClick(button: Button?) {
                    isStopped = true
                    dismiss()
                    finish()
                }

                override fun onRightClick(button: Button?) {
                    dismiss()
                }
            })
        }
    }

    /** True once the page has finished. */
    fun finished(): AtomicBoolean = finished

    override fun finish() {
        finished.set(true)
        super.finish()
    }

    override fun onBackPressed() {
        stopDialog.show()
    }

    /** Tells that the benchmark cannot go on; either button closes the page. */
    fun createErrorDialog(): UpdateDialog =
        UpdateDialog(this, R.string.warning, R.string.file_verification_failed).apply {
            setCancelable(false)
            setButtonText(R.id.btn_left, R.string.exit)
            setButtonText(R.id.btn_right, R.string.ok)
            setListener(object : UpdateDialog.UpdateDialogListener {
                override fun onLeftClick(button: Button?) {
                    dismiss()
                    finish()
                }

                override fun onRightClick(button: Button?) {
                    dismiss()
                    finish()
                }
            })
        }

    /** A model aborted: the error dialog, from any thread. */
    fun onBenchFailed() {
        runOnUiThread {
            if (!isFinishing) createErrorDialog().show()
        }
    }

    /** Leaves the benchmark for the result page; in compat mode that page reports the run. */
    fun finishInference() {
        ActivityNavigator.startActivity(this, ResultActivity::class.java, "isQual" to CompatChecker.isCompatible())
        finish()
    }
}
