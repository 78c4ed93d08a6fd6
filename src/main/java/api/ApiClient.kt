package api

import analytics.MidHolder
import analytics.ParamKeys
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.device.DeviceUtil
import config.AppConfig
import g2.ServerBase
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import reflectutil.Logger
import server.ServerRequest
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The app's one HTTP client. An API call is a POST of {api, params, model, brand, channel, mid,
 * chip} as JSON to the server's URL with the token filled in; the answer reaches
 * ServerRequest.onResponse on the main thread, since the requests' callbacks update the screens.
 */
object ApiClient {
    private val JSON = MediaType.get("application/json; charset=utf-8")
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun okHttpClient(): OkHttpClient = client

    @JvmStatic
    fun request(server: ServerBase, request: ServerRequest) {
        val apiName = request.apiName
        val body = JSONObject()
            .put("api", apiName)
            .put("params", request.params)
            .put(ParamKeys.modelKey, Build.MODEL)
            .put(ParamKeys.brandKey, Build.BRAND)
            .put(ParamKeys.channelKey, AppConfig.channel)
            .put(ParamKeys.midKey, MidHolder.mid)
            .put("chip", DeviceUtil.getPlatform())
        val httpRequest = Request.Builder()
            .url(server.requestUrl(apiName))
            .tag(request)
            .post(RequestBody.create(JSON, body.toString()))
            .build()
        client.newCall(httpRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.e("ApiClient", server.getServerName(), apiName, e)
                if (!call.isCanceled) deliver(request, null)
            }

            override fun onResponse(call: Call, response: Response) {
                val json = try {
                    response.use { if (it.isSuccessful) JSONObject(it.body()!!.string()) else null }
                } catch (e: Exception) {
                    Logger.e("ApiClient", server.getServerName(), apiName, e)
                    null
                }
                if (!call.isCanceled) deliver(request, json)
            }
        })
    }

    private fun deliver(request: ServerRequest, response: JSONObject?) {
        mainHandler.post { request.onResponse(response != null, response) }
    }

    /**
     * Cancels the calls still open whose tag is the given one (each call is tagged with its
     * ServerRequest); a cancelled call gets no onResponse.
     */
    @JvmStatic
    fun cancel(tag: Any?) {
        if (tag == null) return
        val dispatcher = client.dispatcher()
        (dispatcher.queuedCalls() + dispatcher.runningCalls())
            .filter { it.request().tag() === tag }
            .forEach { it.cancel() }
    }
}
