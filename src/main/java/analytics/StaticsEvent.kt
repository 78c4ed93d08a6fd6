/*
 * Sends one statistics GET request built from the event's fields and device info, adding a socid
 * parameter when a chip number is given. StatisticsReporter queues these events and keeps the ones
 * whose send returns false for a later retry.
 */
package analytics

import android.os.Build
import api.ApiClient
import reflectutil.Logger
import okhttp3.Request
import java.net.URLEncoder

data class StaticsEvent(
    private val type: String,
    private val action: String,
    val chipNumber: String = "",
    private val mid: String = MidHolder.mid,
    private val appver: Int = 43,
    private val channel: String = "xiaomi",
    private val important: Boolean = false
) : StatisticsEvent() {

    /**
     * Returns true once the request executes without throwing; the response status is never read,
     * so it does not affect the result.
     */
    override fun send(): Boolean {
        var succ = false
        val map = hashMapOf<String, Any>(
                "action" to action,
                "type" to type,
                ParamKeys.midKey to mid,
                "appver" to appver,
                ParamKeys.channelKey to channel,
                ParamKeys.modelKey to Build.MODEL,
                ParamKeys.brandKey to Build.BRAND,
                "osver" to Build.VERSION.SDK_INT)
        // An empty chipNumber, the default, leaves the parameter out; otherwise the key is
        // URL-encoded below and goes out as ex_ary%5Bsocid%5D.
        if (chipNumber.isNotEmpty()) {
            map["ex_ary[socid]"] = chipNumber
        }
        val params = map
                .map { "${URLEncoder.encode(it.key)}=${URLEncoder.encode(it.value.toString())}" }
                .joinToString(separator = "&", prefix = "?")
        Logger.info("statistics", "behaviour : ${UrlConfig.statUrl}$params")
        try {
            ApiClient.okHttpClient().newCall(Request.Builder().url(UrlConfig.statUrl + params).get().build()).execute().close()
            succ = true
        } catch (e: Throwable) {
            Logger.error("aimark", "defaults with $succ", e)
        }
        return succ
    }

    override fun toString(): String =
        "Statics(type=$type, action=$action, chipNumber=$chipNumber, mid=$mid, appver=$appver, channel=$channel, important=$important)"
}
