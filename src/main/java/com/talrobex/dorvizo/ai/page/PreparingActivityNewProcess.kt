/*
 * Variant of the preparing screen that, after setup and the text animations both finish, opens
 * ClassifyActivityNewProcess instead of ClassifyActivity.
 */
package com.talrobex.dorvizo.ai.page

import android.os.Handler
import android.os.Looper
import app.util.ActivityNavigator
import com.talrobex.dorvizo.ai.page.bench.ClassifyActivityNewProcess

class PreparingActivityNewProcess : PreparingActivity()
{
    override fun openClassifyAfterDelay() {
        Handler(Looper.getMainLooper()).postDelayed({
            // Navigates only if still resumed after the one-second delay; finish runs either way.
            if (isResumed) {
                ActivityNavigator.startActivity(this, ClassifyActivityNewProcess::class.java)
            }
            finish()
        }, 1000L)
    }
}
