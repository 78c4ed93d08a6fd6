/*
 * Checks RankActivity against the shared stub server. The first test stores two phones' totals
 * with raw uploadScores posts. It then starts the screen and pumps the main looper until the list
 * becomes visible, and reads the names straight from RankAdapter. The second test only needs the
 * layout: the NaviBar's third right button is gone, and tapping its title leaves the activity
 * open.
 */
package com.talrobex.dorvizo.ai.page

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.device.PrivacyUtil
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.adapter.RankAdapter
import com.talrobex.dorvizo.commonui.NaviBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** RankActivity's list comes from the stand-in server's getRankList, best score first. */
@RunWith(RobolectricTestRunner::class)
class RankActivityTest {
    @Before
    fun setUp() {
        // Touching the lazy server starts the stub; consent is accepted so the screen is not
        // turned away.
        OlderBenchData.server
        PrivacyUtil.acceptAiPrivacy()
    }

    /** Stores a phone's score on the server the way the app's upload does. */
    private fun upload(model: String, chip: String, score: Double) {
        // Values go into the JSON by string templates, so model and chip must not contain quotes;
        // a Double prints as e.g. 812.0.
        val body = """{"api":"uploadScores","model":"$model","chip":"$chip","brand":"test",""" +
            """"params":{"total_score":$score,"completed_status":1,"interrupt_steps":0,""" +
            """"resource_version":"3","models":[]}}"""
        val connection = URL(OlderBenchData.server.baseUrl() + "/intfAiV3/index?token=t").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Only the HTTP status is checked here, not the errno field inside the answer.
        assertEquals(200, connection.responseCode)
        connection.inputStream.close()
    }

    @Test
    fun showsTheServersRankList() {
        // The lower score is uploaded first, so the expected order cannot come from upload order.
        upload("Rank Phone Low", "rank_chip_a", 812.0)
        upload("Rank Phone High", "rank_chip_b", 2345.0)

        val activity = Robolectric.buildActivity(RankActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycle)
        // waitFor fails after 60 s if the list never turns visible.
        OlderBenchData.waitFor { list.visibility == View.VISIBLE }

        val names = (list.adapter as RankAdapter).rankItems!!.map { it.name }
        val high = names.indexOf("Rank Phone High")
        val low = names.indexOf("Rank Phone Low")
        // Other phones on the shared server may sit around these two, so only relative order
        // counts; low > high also proves low was found.
        assertTrue("$names", high >= 0 && low > high)
    }

    @Test
    fun leftOnlyNaviBarHidesTheThirdButtonAndItsTitleIsNoButton() {
        val activity = Robolectric.buildActivity(RankActivity::class.java).setup().get()
        val navi = activity.findViewById<NaviBar>(R.id.navigation)
        assertEquals(View.GONE, navi.getRight3Button().visibility)
        (navi.getChildAt(1) as ViewGroup).getChildAt(0).performClick()
        // The title view is not wired as a back button, so the screen stays open.
        assertFalse(activity.isFinishing)
    }
}
