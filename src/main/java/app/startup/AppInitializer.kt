/*
 * Holds startup hooks that only act while App.isEnabled is true. initCrashReport sets up crash
 * reporting and records the first-install event and install time. registerPageListener installs a
 * listener that can refuse activity creation. Each hook has a volatile flag, so repeat calls
 * return early.
 */
package app.startup

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.MotionEvent
import analytics.StatisticsReporter
import appinfo.DeviceIdentity
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.ai.page.SplashActivity
import com.tencent.bugly.crashreport.CrashReport
import config.FrameworkConfig
import prefs.PrefsStore

object AppInitializer {
    @Volatile
    private var crashReportInited = false

    @Volatile
    private var pageListenerRegistered = false

    fun initCrashReport(application: Application) {
        if (!App.isEnabled()) return
        if (crashReportInited) return
        crashReportInited = true

        // The inst event is reported only while app_installed is still false. The flag is then
        // stored, so later launches skip the report.
        if (!PrefsStore.getBoolean("app_installed", false)) {
            StatisticsReporter.reportBehaviour("ai_bench", "inst", null)
            PrefsStore.putBoolean("app_installed", true)
        }
        val strategy = CrashReport.UserStrategy(application)
        // Crash reports are tagged with DeviceIdentity's device ID.
        strategy.deviceID = DeviceIdentity.getDeviceId()
        CrashReport.initCrashReport(
            application,
            "YOUR_BUGLY_APP_ID",
            false,
            strategy
        )
        // -1 means no install time is stored. The first call writes the current wall-clock time,
        // and later calls keep it.
        if (PrefsStore.getLong("indtalled_time", -1L) == -1L) {
            PrefsStore.putLong(
                "indtalled_time",
                System.currentTimeMillis()
            )
        }
    }

    fun registerPageListener(base: Application) {
        if (!App.isEnabled()) return
        if (pageListenerRegistered) return
        pageListenerRegistered = true
        // Assigning here replaces any listener already held by FrameworkConfig.Holder.
        FrameworkConfig.Holder.listener = PageListener()
    }

    class PageListener : FrameworkConfig.PageListener {
        override fun dispatchTouchEvent(ev: MotionEvent) {}

        fun getInstallTime(): Long {
            // Returns -1 until initCrashReport has stored a time.
            return PrefsStore.getLong("indtalled_time", -1L)
        }

        override fun onPageResume(pageName: String?) {}

        override fun onPagePause(pageName: String?) {}

        /**
         * When the app is disabled, every activity is refused. The splash screen starts in a new,
         * cleared task and false is returned.
         */
        override fun allowCreate(activity: Activity): Boolean {
            return if (!App.isEnabled()) {
                val intent = SplashActivity.newIntent()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
                false
            } else {
                true
            }
        }
    }
}
