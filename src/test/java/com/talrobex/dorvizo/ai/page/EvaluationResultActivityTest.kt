/*
 * Shows that EvaluationResultActivity displays this phone's total and the rank and percentage the
 * server works out from uploaded scores. The test stores a full set of results, uploads four other
 * phones' scores around that total plus this phone's own rounded score, and opens the screen. It
 * then waits for the rank layout to appear and checks that the share button passes the same
 * ranking on.
 */
package com.talrobex.dorvizo.ai.page

import android.view.View
import android.widget.TextView
import app.device.PrivacyUtil
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.RunTestSupport.runMainUntilTrue
import dorvizo.BenchManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import server.TestServer

/**
 * The result page: this phone's total and the rank and "beats N %" the server works out for it.
 */
@RunWith(RobolectricTestRunner::class)
class EvaluationResultActivityTest {
    @Before
    fun setUp() {
        TestServer.stub
        PrivacyUtil.acceptAiPrivacy()
    }

    @Test
    fun showsTheScoreAndTheRankAndBeatsPercentFromTheServer() {
        ShadowBuild.setModel("PagesB Result Phone")
        RunTestSupport.storeResults(RunTestSupport.results())
        // The same total feeds both the uploads below and the expected tvScore text.
        val total = BenchManager.computeAverageScore()
        // two phones above, two below, and this phone's own upload, as the run makes it at its end
        PagesTestSupport.uploadScores("PagesB Faster Phone", "pagesb_chip", total * 10.0, 1000)
        PagesTestSupport.uploadScores("PagesB Fast Phone", "pagesb_chip", total * 2.0, 1000)
        PagesTestSupport.uploadScores("PagesB Slower Phone", "pagesb_chip", total / 10.0, 1000)
        PagesTestSupport.uploadScores("PagesB Slow Phone", "pagesb_chip", total / 2.0, 1000)
        // This phone's own upload is rounded through roundScore.
        PagesTestSupport.uploadScores("PagesB Result Phone", "pagesb_chip", ai.ScoresUploadRequest.roundScore(total.toDouble()), 1000)

        val activity = Robolectric.buildActivity(EvaluationResultActivity::class.java).setup().get()
        assertEquals(App.instance.getMarketName(), activity.findViewById<TextView>(R.id.tvDeviceName).text.toString())
        assertEquals(activity.getString(R.string.score_unit, total), activity.findViewById<TextView>(R.id.tvScore).text.toString())
        val rankLayout = activity.findViewById<View>(R.id.clRank)
        // The rank layout becomes visible only once the server's answer has arrived, so the test
        // waits for it.
        runMainUntilTrue { rankLayout.visibility == View.VISIBLE }

        // third, and ahead of two of the four other phones
        val ranking = 3
        assertEquals(ranking.toString(), activity.findViewById<TextView>(R.id.tvRank).text.toString())
        assertEquals("50%", activity.findViewById<TextView>(R.id.tvMoreThanCount).text.toString())

        // share carries that ranking
        activity.findViewById<View>(R.id.btnShare).performClick()
        val share = RunTestSupport.nextStarted()!!
        assertEquals(com.talrobex.dorvizo.ai.page.result.ShareActivity::class.java.name, share.component!!.className)
        assertEquals(ranking, share.getIntExtra("ranking", -1))
    }
}
