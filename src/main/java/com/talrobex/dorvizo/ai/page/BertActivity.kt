/*
 * Runs the BERT question-answering benchmark screen. initContent inflates the layout, starts the
 * spinning image, loads the QA samples on the IO dispatcher, starts a loop that shows them one
 * after another, and then calls observeProgress. onProgress updates the progress label.
 * onRunCompleted reports and saves results only for a run that was not stopped. startRun opens the
 * result screen and closes this one.
 */
package com.talrobex.dorvizo.ai.page

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import ai.ScoreStore
import dorvizo.BenchManager
import analytics.StatisticsReporter
import app.util.ActivityNavigator
import app.util.showView
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.infer.bert.BertQAData
import com.talrobex.dorvizo.databinding.ActivityBertBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import qa.bert.BertQaTask

class BertActivity : BaseRunActivity() {

    override fun isAutoStop() = true
    override fun getDuration() = ScoreStore.fifthScore
    override fun getRunName() = "task_bert"

    private lateinit var viewBinding: ActivityBertBinding

    /**
     * Created on first access. In initContent that happens after viewBinding is assigned. It turns
     * bottomImage through a full circle and repeats without end.
     */
    private val rotationAnimator: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(viewBinding.bottomImage, View.ROTATION, 0f, 360f).apply {
            repeatCount = ValueAnimator.INFINITE
        }
    }

    /**
     * Assigned on the IO dispatcher in initContent before the display loop reads it.
     */
    private lateinit var bertQADataList: List<BertQAData>

    /**
     * Reporting and saving happen only when stopped is false.
     */
    override fun onRunCompleted(stopped: Boolean) {
        if (!stopped) {
            StatisticsReporter.reportStatics(
                "ai_bench",
                "ai_bench_suc",
                BenchManager.socId
            )
            BenchManager.saveResults()
        }
    }

    override fun onProgress(value: Float) {
        // The value is truncated, so 42.9 shows as 42.
        viewBinding.semanticProgress.text = getString(R.string.semantic_analysis, value.toInt())
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        viewBinding = ActivityBertBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        lifecycleScope.launch {
            rotationAnimator.start()

            // Only the loading runs on IO. The coroutine then resumes in lifecycleScope on the
            // main thread, so the loop below can touch views.
            withContext(Dispatchers.IO) {
                bertQADataList = BertQaTask.loadQaData()
            }
            // Cycle through the QA samples endlessly while the benchmark runs.
            async {
                // Each sample that has questions shows for about two seconds: its first question
                // with the spinning image for one second, then that question's first answer for
                // one second. A sample with no questions only sets the passage text before moving
                // on.
                while (true) {
                    bertQADataList.forEach {
                        viewBinding.readingContent.text = it.context
                        if (!it.qas.isNullOrEmpty()) {
                            val qa = it.qas[0]
                            viewBinding.bottomImage.showView()
                            viewBinding.bottomAnswer.visibility = View.GONE
                            viewBinding.readingRaq.text = qa.question
                            delay(1000L)
                            viewBinding.bottomImage.visibility = View.GONE
                            viewBinding.bottomAnswer.showView()
                            viewBinding.bottomAnswer.text = qa.answers[0]
                            delay(1000L)
                        }
                    }
                }
            }
            // async does not suspend the caller, so this starts right after the loop begins.
            observeProgress()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The rotation repeats forever, so it is stopped with the screen.
        rotationAnimator.cancel()
    }

    override fun onAnimationFinished() {
    }

    override fun onRunEnd() {

    }

    override fun startRun() {
        ActivityNavigator.startActivity(this, EvaluationResultActivity::class.java)
        finish()
    }
}
