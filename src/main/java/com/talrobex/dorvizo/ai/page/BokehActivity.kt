package com.talrobex.dorvizo.ai.page

import ai.ScoreStore
import app.bench.bokeh.BokehBenchmark
import com.talrobex.dorvizo.R

class BokehActivity : BaseBokehAndSRActivity() {

    /**
     * Read once when the activity is constructed, so controller must be usable before onCreate.
     */
    private val taskTitle: String = BokehBenchmark.instance.title
    private val sampleCount: Int = controller.expectedCount

    override fun resetProgress() {
        super.resetProgress()
        binding.tvTitle.text = getString(R.string.background_blur)
        binding.tvBottomDesc.text = getString(R.string.bokeh_and_sr_bottom_desc, getExpectedSampleCount(), getString(R.string.background_blur))
    }

    override fun getExpectedSampleCount(): Int {
        return sampleCount
    }

    override fun loadImagePaths(): List<String> {
        return controller.imagePaths
    }

    override val duration: Long
        get() = ScoreStore.thirdScore

    override fun startRun() {
        // The next task started after bokeh is "task_classifier".
        GuideBenchActivity.start(this, "task_classifier")
        finish()
    }

    override fun getContentDirectory(): String {
        return taskTitle
    }

    override val runName: String
        get() = "task_bokeh"

    override fun onAnimationFinished() {

    }

}
