/*
 * Shows an intro screen for one benchmark task, then hands off to that task's own screen after a
 * fixed pause. A caller opens it through start with a task key. initContent inflates the layout
 * and calls bindTaskInfo, which fills the title, the "step n of total" line and the description
 * for that key. bindTaskInfo then launches a coroutine that waits 3000 ms, starts the matching
 * activity and finishes this one. Pressing back opens stopDialog, whose confirm button cancels
 * that coroutine before the hand-off. The job field is the only state shared between the countdown
 * and the dialog.
 */
package com.talrobex.dorvizo.ai.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import app.util.ActivityNavigator
import dorvizo.BenchManager
import analytics.StatisticsReporter
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.databinding.ActivityGuideBenchBinding
import download.dialog.UpdateDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GuideBenchActivity : BaseActivity() {
    private lateinit var viewBinding: ActivityGuideBenchBinding
    /**
     * Holds the countdown coroutine started in bindTaskInfo so the stop dialog can cancel it; it
     * stays null until bindTaskInfo runs.
     */
    private var job: Job? = null

    companion object {
        private const val EXTRA_TASK_NAME = "task_name"

        /**
         * Only the five task keys matched in bindTaskInfo get their texts set and a hand-off. Any
         * other string leaves the layout's own texts, and the screen simply closes after the
         * pause.
         */
        fun start(context: Context, taskName: String) {
            val intent = Intent(context, GuideBenchActivity::class.java)
            intent.putExtra(EXTRA_TASK_NAME, taskName)
            context.startActivity(intent)
        }
    }

    private val stopDialog: UpdateDialog by lazy {
        UpdateDialog(this, R.string.warning, R.string.ai_stop_bench_or_not).apply {
            setButtonText(R.id.btn_left, R.string.yes)
            setButtonText(R.id.btn_right, R.string.no)
            setListener(object : UpdateDialog.UpdateDialogListener {
                override fun onLeftClick(button: Button?) {
                    StatisticsReporter.reportStatics(
                        "ai_bench",
                        "end_eval",
                        BenchManager.socId
                    )
                    // Cancelling during the 3000 ms delay means no task screen is started. Once
                    // the delay has passed, this activity has already finished itself.
                    job?.cancel()
                    finish()
                }

                // Does nothing here, so the countdown keeps running while the dialog is up and can
                // still open the task screen.
                override fun onRightClick(button: Button?) {
                }
            })
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        viewBinding = ActivityGuideBenchBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        bindTaskInfo()
    }

    private fun bindTaskInfo() {
        // A missing extra becomes an empty string, which matches no branch below.
        val taskName = intent.getStringExtra(EXTRA_TASK_NAME) ?: ""
        when (taskName) {
            "task_super_resolution" -> {
                viewBinding.guideTitleText.text = getString(R.string.evaluation_item_one)
                // The second argument is the task's fixed position in the sequence. For example,
                // task_bokeh shows 3 out of BenchManager.taskCount().
                viewBinding.guideProcessText.text = getString(
                    R.string.evaluation_sort_number,
                    1,
                    BenchManager.taskCount()
                )
                viewBinding.guideDescText.text =
                    getString(R.string.super_resolution_guide_content)
            }
            "task_classifier" -> {
                viewBinding.guideTitleText.text = getString(R.string.evaluation_item_four)
                viewBinding.guideProcessText.text = getString(
                    R.string.evaluation_sort_number,
                    4,
                    BenchManager.taskCount()
                )
                viewBinding.guideDescText.text = getString(R.string.object_recognition_guide_content)
            }
            "task_bert" -> {
                viewBinding.guideTitleText.text = getString(R.string.evaluation_item_five)
                viewBinding.guideProcessText.text = getString(
                    R.string.evaluation_sort_number,
                    5,
                    BenchManager.taskCount()
                )
                viewBinding.guideDescText.text =
                    getString(R.string.reading_comprehension_guide_content)
            }
            "task_face_net" -> {
                viewBinding.guideTitleText.text = getString(R.string.evaluation_item_two)
                viewBinding.guideProcessText.text = getString(
                    R.string.evaluation_sort_number,
                    2,
                    BenchManager.taskCount()
                )
                viewBinding.guideDescText.text = getString(R.string.face_recognition_guide_content)
            }
            "task_bokeh" -> {
                viewBinding.guideTitleText.text = getString(R.string.evaluation_item_three)
                viewBinding.guideProcessText.text = getString(
                    R.string.evaluation_sort_number,
                    3,
                    BenchManager.taskCount()
                )
                viewBinding.guideDescText.text = getString(R.string.background_blur_guide_content)
            }
        }

        // lifecycleScope cancels this coroutine when the activity is destroyed, so leaving the
        // screen any other way also skips the hand-off.
        job = lifecycleScope.launch {
            delay(3000)
            when (taskName) {
                "task_super_resolution" -> {
                    ActivityNavigator.startActivity(this@GuideBenchActivity, SuperResolutionActivity::class.java)
                }
                "task_classifier" -> {
                    ActivityNavigator.startActivity(this@GuideBenchActivity, ClassifierActivity::class.java)
                }
                "task_bert" -> {
                    ActivityNavigator.startActivity(this@GuideBenchActivity, BertActivity::class.java)
                }
                "task_face_net" -> {
                    ActivityNavigator.startActivity(this@GuideBenchActivity, FaceNetActivity::class.java)
                }
                "task_bokeh" -> {
                    ActivityNavigator.startActivity(this@GuideBenchActivity, BokehActivity::class.java)
                }
            }
            // Finishing right after the start removes this guide from the back stack, so returning
            // from the task screen does not land here.
            finish()
        }
    }

    override fun onBackPressed() {
        stopDialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing a dialog that is still showing before the window goes away avoids a
        // leaked-window error.
        if (stopDialog.isShowing) {
            stopDialog.dismiss()
        }
    }
}
