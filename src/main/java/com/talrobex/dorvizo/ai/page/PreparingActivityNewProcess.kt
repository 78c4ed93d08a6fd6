package com.talrobex.dorvizo.ai.page

import com.talrobex.dorvizo.ai.page.bench.ClassifyActivityNewProcess
import com.talrobex.dorvizo.util.DelayRunner
import org.jetbrains.anko.startActivity

class PreparingActivityNewProcess : PreparingActivity()
{
    /**
     * Uses the same delay and foreground rule as the parent; only the target activity differs.
     */
    override fun openClassifyAfterDelay() {
        DelayRunner.runDelayed(1000L) {
            if (isForeground) {
                startActivity<ClassifyActivityNewProcess>()
            }
            finish()
        }
    }
}
