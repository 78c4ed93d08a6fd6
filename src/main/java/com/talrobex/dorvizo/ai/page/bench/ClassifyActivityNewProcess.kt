/*
 * Runs the benchmark in its own process, and on destroy kills that process once finished() reports
 * true.
 */
package com.talrobex.dorvizo.ai.page.bench

import android.os.Process
import app.util.logWithTag

class ClassifyActivityNewProcess : ClassifyActivity() {

    /**
     * 双进程识图界面
     */
    override fun onDestroy() {
        super.onDestroy()
        if (finished().get()) { //Activity结束了，才杀死进程
            logWithTag("bench_dev", "kill 高通跑分进程")
            Process.killProcess(Process.myPid())
        }
    }

}
