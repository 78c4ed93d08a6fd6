/*
 * Finishes the rank screen it was built with on any broadcast it receives.
 */
package com.talrobex.dorvizo.ai.page

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class FinishReceiver(private val activity: BaseRankActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        activity.finish()
    }
}
