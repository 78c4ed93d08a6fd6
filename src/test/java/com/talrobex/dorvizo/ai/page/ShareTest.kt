package com.talrobex.dorvizo.ai.page

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import app.device.PrivacyUtil
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import com.talrobex.dorvizo.ai.page.result.ShareActivity
import dorvizo.BenchManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Share: the phone's scores and ranking, saved as a picture. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @Before
    fun consent() {
        PrivacyUtil.acceptAiPrivacy()
        BenchManager.reset()
    }

    private fun storeResults() {
        listOf(
            SingleBenchResult.createSuperResolution().apply { p1 = 30f; p2 = 0.9f; fps = 20f },
            SingleBenchResult.createFaceNet().apply { p1 = 0.8f; p2 = 0.001f; fps = 10f },
            SingleBenchResult.createBokeh().apply { p1 = 25f; p2 = 0.8f; fps = 5f },
            SingleBenchResult.createClassifier().apply { p1 = 0.7f; p2 = 0.8f; fps = 30f },
            SingleBenchResult.createBert().apply { p1 = 75f; p2 = 80f; fps = 2f },
        ).forEach { BenchManager.addResult(it) }
        BenchManager.saveResults()
    }

    private fun share(): ShareActivity = Robolectric.buildActivity(
        ShareActivity::class.java, Intent(App.instance, ShareActivity::class.java).putExtra(ShareActivity.EXTRA_RANKING, 3)
    ).setup().get()

    @Test
    fun shareShowsTheScoresAndSavesThePicture() {
        // before any run there are no scores to show
        share().let {
            assertEquals("", it.findViewById<TextView>(R.id.tvMyScore).text.toString())
            assertEquals("", it.findViewById<TextView>(R.id.tvSuperResolutionScore).text.toString())
        }

        storeResults()
        val screen = share()
        val bokeh = BenchManager.getLastBenchResults().first { it.modelName == SingleBenchResult.NAME_BOKEH }
        assertTrue(screen.findViewById<TextView>(R.id.tvBackgroundBlurScore).text.contains(screen.getString(R.string.score_unit, bokeh.score)))
        assertTrue(screen.findViewById<TextView>(R.id.tvRanking).text.endsWith("3"))

        screen.findViewById<View>(R.id.btnShare).performClick()
        PagesTestSupport.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val pictures = screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!
        assertEquals(1, pictures.size)
        assertTrue(pictures[0].length() > 0)
    }
}
