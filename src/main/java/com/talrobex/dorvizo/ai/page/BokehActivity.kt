/*
 * Sets up the shared bokeh and super-resolution screen for background blur. Its controller
 * supplies the image paths and expected count, and BokehBenchmark supplies the image directory. It
 * also sets the labels and the duration, and startRun opens the guide for the classifier task.
 */
package com.talrobex.dorvizo.ai.page

import ai.ScoreStore
import app.bench.bokeh.BokehBenchmark
import com.talrobex.dorvizo.R

class BokehActivity : BaseBokehAndSRActivity() {

    /**
     * Read once when the activity is constructed, so getController() must be usable before onCreate.
     */
    private val originalImageDir: String = BokehBenchmark.getOriImageDir()
    /**
     * imageCount returns this stored value and does not ask the controller again.
     */
    private val sampleCount: Int = getController().expectedCount

    override fun resetProgress() {
        super.resetProgress()
        viewBinding.modelName.text = getString(R.string.background_blur)
        // The total label uses imageCount, so it shows the count captured at construction.
        viewBinding.total.text = getString(R.string.bokeh_and_sr_bottom_desc, imageCount, getString(R.string.background_blur))
    }

    override val imageCount: Int
        get() = sampleCount

    override fun loadImagePaths(): List<String> {
        return getController().imagePaths
    }

    override fun getDuration(): Long = ScoreStore.thirdScore

    override fun startRun() {
        GuideBenchActivity.start(this, "task_classifier")
        finish()
    }

    override val contentDirectory: String
        get() = originalImageDir

    override fun getRunName() = "task_bokeh"

    override fun onAnimationFinished() {

    }

}
