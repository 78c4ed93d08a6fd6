package com.talrobex.dorvizo.ai.page

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import dorvizo.BenchManager
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import prefs.PrefsStore

/**
 * Helpers for the run, result and share screens' tests: the main looper's clock, the network,
 * stored results and the score the stand-in server ranks a phone with.
 */
object RunTestSupport {
    /** Runs the main looper (PagesTestSupport.waitUntil) until [value] gives non-null, and returns it. */
    fun <T : Any> runMainUntil(timeoutMs: Long = 60_000, value: () -> T?): T {
        var found: T? = null
        PagesTestSupport.waitUntil(timeoutMs) { value().also { found = it } != null }
        return found!!
    }

    fun runMainUntilTrue(timeoutMs: Long = 60_000, condition: () -> Boolean) = PagesTestSupport.waitUntil(timeoutMs, condition)

    /** Fails unless each view [ids] names lies whole inside [container], with a size, and none over another. */
    fun assertLaidOutApart(container: View, vararg ids: Int) {
        fun rect(view: View) = IntArray(2).let { view.getLocationInWindow(it); Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }
        val box = rect(container)
        val rects = ids.map { id ->
            val view = container.findViewById<View>(id)
            val name = view.resources.getResourceEntryName(id)
            assertTrue("$name shows with a size", view.isShown && view.width > 0 && view.height > 0)
            val rect = rect(view)
            assertTrue("$name $rect inside $box", box.contains(rect))
            name to rect
        }
        for (i in rects.indices) for (j in 0 until i) {
            assertFalse("${rects[i]} over ${rects[j]}", Rect.intersects(rects[i].second, rects[j].second))
        }
    }

    /** The next activity any screen started, or null. */
    fun nextStarted(): Intent? = shadowOf(App.instance).nextStartedActivity

    /** The phone is connected through the network [type] (a ConnectivityManager.TYPE_*), or not at all for null. */
    @Suppress("DEPRECATION")
    fun useNetwork(type: Int?) {
        val manager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })
    }

    /** One result per model, with figures that give each a score. */
    fun results() = listOf(
        SingleBenchResult.createSuperResolution().apply { p1 = 30f; p2 = 0.9f; fps = 150f },
        SingleBenchResult.createFaceNet().apply { p1 = 80f; p2 = 0.001f; fps = 20f },
        SingleBenchResult.createBokeh().apply { p1 = 25f; p2 = 0.85f; fps = 500f },
        SingleBenchResult.createClassifier().apply { p1 = 0.7f; p2 = 0.8f; fps = 900f },
        SingleBenchResult.createBert().apply { p1 = 75f; p2 = 80f; fps = 30f },
    ).onEach { it.calculateScore() }

    /** Stores [results] as a finished run's and loads them, as a later start of the app would. */
    fun storeResults(results: List<SingleBenchResult>) {
        val type = com.squareup.moshi.Types.newParameterizedType(List::class.java, SingleBenchResult::class.java)
        PrefsStore.putString("key_bench_result", App.instance.moshi.adapter<List<SingleBenchResult>>(type).toJson(results), "ai_bench")
        BenchManager.loadResults()
    }

    /** The score the server ranks the phone [model] with, or null while it has none. */
    fun rankedScore(model: String): Long? {
        val params = JSONObject().put("chip", "").put("myScore", 0).put("rankType", 1)
        val list = PagesTestSupport.serverCall("getRankList", params, model, "pagesb_chip").getJSONArray("rank_list")
        return (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.getString("name") == model }?.getLong("score")
    }
}
