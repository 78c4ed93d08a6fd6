/*
 * Super-resolution step of the benchmark flow. It takes its image paths and expected count from
 * the shared controller and labels the progress view for super resolution. When started, it hands
 * off to the face-net guide and closes itself.
 */
package com.talrobex.dorvizo.ai.page

import ai.ScoreStore
import com.talrobex.dorvizo.R
import app.superres.SuperResolutionBench

class SuperResolutionActivity : BaseBokehAndSRActivity() {
    override val contentDirectory: String = SuperResolutionBench.getOriginalDir()
    /**
     * Read once when the activity is constructed and reused for every imageCount read.
     */
    private val count: Int = getController().expectedCount

    override fun startRun() {
        GuideBenchActivity.start(this, "task_face_net")
        finish()
    }

    override fun loadImagePaths(): List<String> {
        return getController().imagePaths
    }

    override val imageCount: Int
        get() = count

    /**
     * Returns the stored first score as this screen's duration.
     */
    override fun getDuration(): Long {
        return ScoreStore.firstScore
    }

    override fun onAnimationFinished() {}

    /**
     * Runs the base reset first, then overwrites the model name and the bottom text with the
     * super-resolution labels.
     */
    override fun resetProgress() {
        super.resetProgress()
        viewBinding.modelName.text = getString(R.string.super_resolution)
        viewBinding.total.text =
            getString(R.string.bokeh_and_sr_bottom_desc, imageCount, getString(R.string.super_resolution))
    }

    override fun getRunName(): String {
        return "task_super_resolution"
    }
}
