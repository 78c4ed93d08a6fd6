/*
 * Runs the segmentation page and, when it is destroyed, kills its own process after the parent's
 * cleanup.
 */
package com.talrobex.dorvizo.ai.page.bench

import android.os.Process
import reflectutil.Logger

class SegmentActivityNewProcess : SegmentActivity(){
    override fun onDestroy() {
        super.onDestroy()
        Logger.d("devtag", "kill 高通跑分进程")
        Process.killProcess(Process.myPid())
    }
}
