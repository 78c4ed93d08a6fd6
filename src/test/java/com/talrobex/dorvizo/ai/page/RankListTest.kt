package com.talrobex.dorvizo.ai.page

import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.device.PrivacyUtil
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.adapter.RankAdapter
import dorvizo.RankItem
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/**
 * The home rank list against the stand-in server: by phone model with a row expanded to its
 * per-model scores, and by chip; a recycled row.
 */
@RunWith(RobolectricTestRunner::class)
class RankListTest {
    private val phoneA = "RankTest Phone A"
    private val phoneB = "RankTest Phone B"
    private val chipA = "ranktest_chip_a"
    private val chipB = "ranktest_chip_b"

    @Before
    fun setUp() {
        // The user has already agreed; the uploads are other phones' results.
        PrivacyUtil.acceptAiPrivacy()
        PagesTestSupport.uploadScores(phoneA, chipA, 98_000, 4321)
        PagesTestSupport.uploadScores(phoneB, chipB, 97_000, 1234)
    }

    private fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Waits for a loaded list and returns its row names in order. */
    private fun loadedNames(list: RecyclerView, loading: View, expected: String): List<String> {
        PagesTestSupport.waitUntil {
            loading.visibility == View.GONE && list.rows().any { it.text(R.id.tv_name) == expected }
        }
        return list.rows().map { it.text(R.id.tv_name) }
    }

    @Test
    fun listsByModelAndByChipAndExpandsARow() {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertEquals(App.instance.getMarketName(), activity.findViewById<TextView>(R.id.tvDevice).text.toString())
        val list = activity.findViewById<RecyclerView>(R.id.rvRank)
        val loading = activity.findViewById<View>(R.id.llLoading)

        // By phone model, best first: A (98000) is right above B (97000).
        val byModel = loadedNames(list, loading, phoneA)
        val a = byModel.indexOf(phoneA)
        assertEquals(phoneB, byModel[a + 1])
        val rowA = list.rows()[a]
        assertEquals("${a + 1}", rowA.text(R.id.tv_rank_no))
        assertEquals(View.GONE, rowA.findViewById<View>(R.id.groupRankDetails).visibility)
        // Each bar's coloured part is as long as its score's share of the best.
        for (row in listOf(rowA, list.rows()[a + 1])) {
            val bar = row.findViewById<ProgressBar>(R.id.progress_bar)
            val filled = (bar.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.progress)
            assertEquals((10_000L * bar.progress / bar.max).toInt(), filled.level)
        }

        // A tap asks the server for that phone's model scores and expands the row.
        rowA.findViewById<View>(R.id.flTopContent).performClick()
        PagesTestSupport.waitUntil {
            list.rows()[a].findViewById<View>(R.id.groupRankDetails).visibility == View.VISIBLE
        }
        val expanded = list.rows()[a]
        for (id in listOf(R.id.tvScore1, R.id.tvScore2, R.id.tvScore3, R.id.tvScore4, R.id.tvScore5)) {
            assertTrue(expanded.text(id), expanded.text(id).contains("4321"))
        }
        // A second tap folds it again.
        expanded.findViewById<View>(R.id.flTopContent).performClick()
        assertEquals(View.GONE, list.rows()[a].findViewById<View>(R.id.groupRankDetails).visibility)

        // By chip: the chips in the same order.
        activity.findViewById<RadioButton>(R.id.rbChipRanking).performClick()
        val byChip = loadedNames(list, loading, chipA)
        val c = byChip.indexOf(chipA)
        assertEquals(chipB, byChip[c + 1])
        // Rows of the chip list do not expand.
        list.rows()[c].findViewById<View>(R.id.flTopContent).performClick()
        assertEquals(View.GONE, list.rows()[c].findViewById<View>(R.id.groupRankDetails).visibility)
    }

    @Test
    fun aRowBoundAgainShowsNoneOfTheFormerItemsScores() {
        val adapter = RankAdapter(App.instance)
        val scored = RankItem(JSONObject().put("name", phoneA)).apply { updateModels(JSONObject().put("bokeh", JSONObject().put("score", "4321"))) }
        adapter.rankItems = listOf(scored, RankItem(JSONObject().put("name", phoneB)))
        val holder = adapter.onCreateViewHolder(FrameLayout(App.instance), 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals("4321", holder.binding.tvScore3.text.toString())
        // the row is recycled for an item without that model's scores
        adapter.onBindViewHolder(holder, 1)
        assertEquals("", holder.binding.tvScore3.text.toString())
    }

    @Test
    fun aFailedLoadShowsAndATapRetries() {
        val port = PagesTestSupport.server.port()
        PagesTestSupport.server.stop()
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val loading = activity.findViewById<View>(R.id.llLoading)
        val loadingText = activity.findViewById<TextView>(R.id.tvLoading)
        PagesTestSupport.waitUntil { loadingText.text.toString() == activity.getString(R.string.ai_checking_failed) }
        // it shows below the tabs with a size of its own
        assertTrue(loading.isShown && loading.height > 0 && loadingText.width > 0)

        // the server is back: a tap on the failure loads the list
        StubServer.start(port)
        PagesTestSupport.uploadScores(phoneA, chipA, 98_000, 4321)
        loading.performClick()
        assertEquals(activity.getString(R.string.loading), loadingText.text.toString())
        assertEquals(listOf(phoneA), loadedNames(activity.findViewById(R.id.rvRank), loading, phoneA))
    }
}
