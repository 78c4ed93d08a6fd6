/*
 * Ends its own process in onDestroy, after normal teardown, but only when finished() holds true.
 */
package com.talrobex.dorvizo.ai.page.bench

import android.os.Process
import reflectutil.Logger

class DetectionActivityNewProcess : DetectionActivity() {

    override fun onDestroy() {
        super.onDestroy()
        if (finished().get()) {
            Logger.logArgs("jdoe", "kill 高通跑分进程")

            Process.killProcess(Process.myPid())
        }
    }
}
