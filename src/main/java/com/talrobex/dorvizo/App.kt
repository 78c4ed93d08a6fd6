/*
 * Sets up the application process: the constructor loads the native OpenCV library and works out
 * the device market name, attachBaseContext stores the singleton and configures AppConfig, and
 * onCreate registers the activity navigator and crash reporting. When no market-name property is
 * set, the fallback joins brand and model and collapses a repeated brand prefix, so brand "Foo"
 * with model "Foo X1" gives "Foo X1" rather than "Foo Foo X1".
 */
package com.talrobex.dorvizo

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import com.squareup.moshi.Moshi
import config.AppConfig
import app.device.PrivacyUtil
import app.device.SystemProperties
import reflectutil.Logger
import prefs.PrefsStore
import app.startup.AppInitializer
import app.util.ActivityNavigator

class App : Application() {
    /**
     * Built on first access through the lazy delegate, which is synchronized by default, so all
     * callers share one instance.
     */
    val moshi: Moshi get() = moshiLazy.value

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Assigned before AppConfig.init and registerPageListener, so it is already set while they
        // run.
        instance = this
        AppConfig.builder().context(this)
            .versionCode(43)
            .versionName("4.5")
            .packageName("com.talrobex.dorvizo")
            .channel("xiaomi")
            .appName(getString(R.string.app_name))
            .appIcon(R.mipmap.ic_launcher)
            .debug(false)
            .logTag("aimark_tag")
            .logLevel(Logger.Level.ERROR)
            .devMode(false)
            .enabled(true)
            .init()
        AppInitializer.registerPageListener(this)
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(ActivityNavigator)
        AppInitializer.initCrashReport(this)
    }

    /**
     * 获取设备的市场名称
     */
    fun getMarketName() = marketName

    fun checkVersionCode() {
        // The companion field keeps the value read here, not 43, so after this call it holds what
        // was stored before; it is 0 when nothing is stored.
        versionCode = PrefsStore.getInt("version_code", 0)
        if (versionCode != 43) {
            PrefsStore.putInt("version_code", 43)
        }
    }

    /**
     * Runs during construction, before attachBaseContext; if the library cannot be loaded,
     * System.loadLibrary throws UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("opencv_java4")
    }

    private val moshiLazy: Lazy<Moshi> = lazy { Moshi.Builder().build() }

    // 没有系统属性时用品牌 + 型号，并去掉型号中重复出现的品牌前缀
    private val marketName: String = SystemProperties.getProperty("ro.oppo.market.name")
        .takeIf { it.isNotEmpty() }
        ?: Build.BRAND.let { brand -> "${brand} ${Build.MODEL}".replace("(?i)^(${brand}\\s*){2,}".toRegex(), "$1") }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var instance: App

        private var versionCode = 0

        @JvmStatic
        fun isEnabled(): Boolean {
            // True only while PrivacyUtil reports no pending AI privacy state.
            return !PrivacyUtil.isAiPrivacyPending()
        }
    }
}
