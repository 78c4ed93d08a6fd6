/*
 * Uploads one other phone's scores to TestServer and saves a single local bokeh result through
 * BenchManager. It then opens LeaderboardActivity and checks three things: the back button is
 * visible, the device score equals computeAverageScore, and the rank list fills from the server.
 */
package com.talrobex.dorvizo.ai.page

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.device.PrivacyUtil
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import dorvizo.BenchManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.TestServer

/** The leaderboard: this phone's score above the server's rank list. */
@RunWith(RobolectricTestRunner::class)
class LeaderboardTest {
    /**
     * Accepts the privacy terms and resets BenchManager before each test, so the bokeh result
     * saved below is the only stored one.
     */
    @Before
    fun consent() {
        PrivacyUtil.acceptAiPrivacy()
        BenchManager.reset()
    }

    @Test
    fun leaderboardShowsThisPhonesScoreAndTheRanking() {
        TestServer.stub
        PagesTestSupport.uploadScores("Phone A", "chip-a", 900, 800)
        BenchManager.addResult(SingleBenchResult.createBokeh().apply { p1 = 25f; p2 = 0.8f; fps = 5f })
        BenchManager.saveResults()
        val screen = Robolectric.buildActivity(LeaderboardActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ibBack).visibility)
        assertEquals(screen.getString(R.string.score_unit, BenchManager.computeAverageScore()),
            screen.findViewById<TextView>(R.id.tvDeviceScore).text.toString())
        val list = screen.findViewById<RecyclerView>(R.id.rvRank)
        // The rank list is filled asynchronously, so the test waits until the adapter has at least
        // one item.
        PagesTestSupport.waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
    }
}
