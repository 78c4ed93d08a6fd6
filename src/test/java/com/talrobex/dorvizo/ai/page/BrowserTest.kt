/*
 * Drives TalrobexBrowserActivity and ImageBrowser under Robolectric. No page is really loaded, so
 * the tests call the activity's WebViewClient callbacks themselves and advance the main looper's
 * clock by hand. They then read the HintView state after each step: LOADING at the start,
 * NETWORK_ERROR after a reported error or after 10 s without a finished page, and hidden once the
 * page finishes. The last test binds one ImageBrowser holder to two records in turn and checks
 * that the later binding decides the picture shown.
 */
package com.talrobex.dorvizo.ai.page

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.model.DetectSolution
import com.talrobex.dorvizo.ai.score.DetectRecord
import com.talrobex.dorvizo.commonui.HintView
import com.talrobex.dorvizo.commonui.ImageBrowser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.time.Duration

/**
 * The web page: loading hint, error view on a failed or slow load, and retry; the image browser.
 */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * Both activity tests open this one page, and the lastLoadedUrl assertions compare against it.
     */
    private val url = "http://127.0.0.1:9/cms/page/user_protocal.html"

    /**
     * Before each test the shadow ConnectivityManager reports a connected Wi-Fi network as the
     * active one, so any check of the active network sees a connection.
     */
    @Before
    fun setUp() {
        val connectivity = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
    }

    /**
     * Moves the main looper's clock forward by ms and runs the tasks that fall due in that time.
     * This is how the timeout is reached without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Error view check shared by both load tests: the view is visible, its state is NETWORK_ERROR,
     * and both the message and the reload tip match their string resources.
     */
    private fun assertErrorShown(hint: HintView) {
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals(HintView.ViewState.NETWORK_ERROR, hint.state)
        assertEquals(App.instance.getString(R.string.network_loading_error), hint.errorTextView.text.toString())
        assertEquals(App.instance.getString(R.string.re_load), hint.findViewById<TextView>(R.id.errorTips).text.toString())
    }

    @Test
    fun failedLoadShowsErrorAndRetryLoadsAgain() {
        val activity = Robolectric.buildActivity(
            TalrobexBrowserActivity::class.java, TalrobexBrowserActivity.createIntent(url)
        ).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val hint = activity.findViewById<HintView>(R.id.hint)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals(HintView.ViewState.LOADING, hint.state)

        val client: WebViewClient = shadowOf(webView).webViewClient
        // The four-argument onReceivedError overload is deprecated, but it is the one called here.
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", url)
        idle(100)
        assertErrorShown(hint)

        // Retry: loading again, and this time the page arrives.
        webView.loadUrl("about:blank") // only to tell the retry's load apart
        hint.performClick()
        assertEquals(HintView.ViewState.LOADING, hint.state)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        client.onPageFinished(webView, url)
        assertEquals(View.GONE, hint.visibility)
        // The load finished, so the timeout no longer fires.
        idle(11_000)
        assertEquals(View.GONE, hint.visibility)

        activity.findViewById<TextView>(R.id.tv_close).performClick()
        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun slowLoadTimesOutToTheErrorView() {
        val activity = Robolectric.buildActivity(
            TalrobexBrowserActivity::class.java, TalrobexBrowserActivity.createIntent(url)
        ).setup().get()
        val hint = activity.findViewById<HintView>(R.id.hint)
        assertEquals(HintView.ViewState.LOADING, hint.state)
        // The page gets 10 s.
        idle(10_100)
        assertErrorShown(hint)
        // A page that finishes after the timeout leaves the error in place.
        val webView = activity.findViewById<WebView>(R.id.webview)
        // The page finishes only after the timeout has fired, and the error view must stay.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertErrorShown(hint)
    }

    /** A page bound to a second record before the first one's picture arrived shows the second. */
    @Test
    fun imageBrowserPageShowsTheRecordBoundLast() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val browser = ImageBrowser(activity)
        activity.setContentView(browser)
        // Writes an 8×8 PNG filled with one colour into cacheDir, named after the colour's int
        // value, and wraps its path in a DetectRecord.
        fun record(color: Int) = DetectRecord(File(activity.cacheDir, "$color.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.path, 1.0, DetectSolution(1.0, emptyList()))
        browser.setDatas(listOf(record(Color.BLUE), record(Color.RED)))
        // Reads the top-left pixel of the first page's bigImage bitmap. It yields null while the
        // page, view, drawable or bitmap is not there yet.
        val shown = { ((browser.getChildAt(0) as? ViewGroup)?.findViewById<ImageView>(R.id.bigImage)?.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) }
        PagesTestSupport.waitUntil { shown() == Color.BLUE }
        val holder = browser.findViewHolderForAdapterPosition(0) as ImageBrowser.ImageViewHolder
        val adapter = browser.adapter as ImageBrowser.BrowserAdapter
        // The holder is bound first to the red record and then back to the blue one.
        adapter.onBindViewHolder(holder, 1) // red comes from the file
        adapter.onBindViewHolder(holder, 0) // blue comes from memory at once
        // The loop alternates main-looper idling with real sleeps, so work finishing off the main
        // thread and posts to it both get to run. Red's late load must not replace blue.
        repeat(20) { idle(50); Thread.sleep(50) }
        assertEquals(Color.BLUE, shown())
    }
}
