/*
 * Start screen opened from the splash when no results exist. It runs the version check and reports
 * an open event, unless it was only brought to the front, in which case it finishes at once.
 */
package com.talrobex.dorvizo.ai.page

import analytics.StatisticsReporter
import android.content.Intent
import com.talrobex.dorvizo.App

class StartActivity : BaseRankActivity() {
    override fun onPreCreate() {
        if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
            finish()
            return
        }
        App.instance.checkVersionCode()
        StatisticsReporter.reportBehaviour("ai_bench", "open_main", null)
    }
}
