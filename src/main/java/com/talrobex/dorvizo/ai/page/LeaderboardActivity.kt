/*
 * Reuses the BaseRankActivity ranking screen but hides its extra view, shows the back button and
 * shows BenchManager's average score in score_unit format, logging the shown text.
 */
package com.talrobex.dorvizo.ai.page

import android.view.View
import dorvizo.BenchManager
import app.util.logDefault
import app.util.showView
import com.talrobex.dorvizo.R

class LeaderboardActivity : BaseRankActivity() {
    override fun initViews() {
        super.initViews()
        viewBinding.extraView.visibility = View.GONE
        viewBinding.tvDeviceScore.text =
            getString(R.string.score_unit, BenchManager.computeAverageScore())
        logDefault(viewBinding.tvDeviceScore.text.toString())
        viewBinding.tvDeviceScore.showView()
        viewBinding.ibBack.showView()
    }
}
