/*
 * Splash screen that first either sends the user through a privacy consent activity or goes
 * straight on. It then loads stored benchmark results off the main thread, runs the startup
 * registrations and keeps the splash up for at least three seconds. After that it opens the result
 * page if results exist, or the start page if not. The consent result either resumes the same
 * startNextScreen path or finishes the activity.
 */
package com.talrobex.dorvizo.ai.page

import dorvizo.BenchManager
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.databinding.ActivitySplashBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import reflectutil.Logger
import app.device.PrivacyUtil
import app.startup.AppInitializer
import app.util.ActivityNavigator

class SplashActivity : BaseActivity() {
    companion object {
        fun newIntent(): Intent {
            return Intent(App.instance, SplashActivity::class.java)
        }
    }

    private lateinit var viewBinding: ActivitySplashBinding

    /**
     * Returns true unconditionally; the consent check on this screen goes through PrivacyUtil
     * instead.
     */
    override fun isPrivacyAgreed(): Boolean {
        return true
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        viewBinding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        if (PrivacyUtil.isAiPrivacyPending()) {
            Logger.e("devtag", "开启隐私协议")
            val intent = Intent(this, PrivacyActivity::class.java)
            privacyLauncher.launch(intent)
        } else {
            Logger.e("devtag", "不需要  开启隐私协议")
            startNextScreen()
        }
    }

    private fun startNextScreen() {
        lifecycleScope.launch {
            // 统计闪屏时长
            val showStartTime = SystemClock.elapsedRealtime()

            // Results are read on the IO dispatcher, and the coroutine resumes on the main thread
            // before the registrations and checks below.
            withContext(Dispatchers.IO) {
                BenchManager.loadResults()
            }

            AppInitializer.registerPageListener(App.instance)
            AppInitializer.initCrashReport(App.instance)

            var costTime = SystemClock.elapsedRealtime() - showStartTime
            // Pads the splash to 3000 ms. If loading and init took 1200 ms, it waits 1800 ms more;
            // if they took longer than 3000 ms, it moves on at once.
            if (costTime < 3000L) {
                delay(3000 - costTime)
            }
            // 有评测结果，跳转到结果页，没有跳转到开始评测页
            if (BenchManager.getLastBenchResults().isEmpty()) {
                ActivityNavigator.startActivity(this@SplashActivity, StartActivity::class.java)
            } else {
                ActivityNavigator.startActivity(this@SplashActivity, EvaluationResultActivity::class.java)
            }
            // The coroutine is tied to lifecycleScope, so if the activity is destroyed before this
            // point, navigation is cancelled.
            finish()
        }
    }

    /**
     * The launcher is registered as a field initializer, so it already exists before initContent
     * may call launch on it.
     */
    private val privacyLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onPrivacyResult(it)
        }

    private fun onPrivacyResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            startNextScreen()
        } else {
            finish()
        }
    }
}
