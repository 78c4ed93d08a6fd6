/*
 * Debounces clicks with a shared last-click timestamp, and tracks AI privacy acceptance as a
 * stored preference key.
 */
package app.device

import prefs.PrefsStore
import reflectutil.Logger

object PrivacyUtil {
    // 隐私相关的工具方法

    //上次点击时间
    private var lastClickTime: Long = 0

    /**
     * 重复点击
     */
    fun isFastClick(): Boolean {
        val currentClickTime = System.currentTimeMillis()
        val intervalTime = currentClickTime - lastClickTime
        // A fast click keeps the old timestamp. Clicks at 1000 and 1400 ms report true, and a
        // third click at 1700 ms is still measured from 1000.
        if (intervalTime in 1..599) {
            // 短时间内按钮多次触发
            return true
        }
        lastClickTime = currentClickTime
        return false
    }


    /**
     * 当前版本是否接收AI隐私政策
     * @return true：弹出隐私政策；false：不弹出
     */
    fun isAiPrivacyPending(): Boolean {

        val noKeyResult = !PrefsStore.hasKey("sp_accept_ai_privacy_code")
        Logger.e("dev_user01","versionCodeResult = true , noKeyResult = $noKeyResult")
        return noKeyResult
    }


    /**
     * 确认过隐私政策，就更新版本号
     */
    fun acceptAiPrivacy() {
        PrefsStore.putInt("sp_accept_ai_privacy_code", 43)
    }
}
