/*
 * Builds one behaviour-statistics GET request from the event's fields plus device model, brand and
 * SDK level, sends it synchronously, and runs the optional callback only after the request
 * completes without throwing.
 */
package analytics

import android.os.Build
import api.ApiClient
import reflectutil.Logger
import okhttp3.Request
import java.net.URLEncoder

internal data class BehaviourEvent(
    private val type: String,
    private val action: String,
    private val mid: String = MidHolder.mid,
    private val appver: Int = 43,
    private val channel: String = "xiaomi",
    private val important: Boolean = false,
    val callback: (() -> Unit)? = null
) : StatisticsEvent() {

    /**
     * Returns true once the request executes without throwing; the response status is never read,
     * so any completed response counts as sent.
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

        // Each key and value is URL-encoded and joined after a leading '?', as in
        // ?action=open&type=ui; the HashMap fixes no parameter order.
        val params = map
            .map { "${URLEncoder.encode(it.key)}=${URLEncoder.encode(it.value.toString())}" }
                .joinToString(separator = "&", prefix = "?")

        Logger.info("statistics", "behaviour : ${UrlConfig.statUrl}$params")

        try {
            val call = ApiClient.okHttpClient().newCall(Request.Builder().url(UrlConfig.statUrl+params).get().build())
            call.execute().close()
            // If the callback throws, succ stays false and the event is reported as failed.
            callback?.invoke()
            succ = true
        } catch (e: Throwable) {
            Logger.error("aimark", "defaults with $succ",e)
        }
        return succ
    }

    override fun toString(): String =
        "Behaviour(type=$type, action=$action, mid=$mid, appver=$appver, channel=$channel, important=$important, succ=$callback)"
}
