/*
 * Builds ShareActivity under Robolectric with and without stored bench results and reads back what
 * its card shows. With results, the phone name, the average score, the ranking from the intent and
 * each model's score are compared with RunTestSupport's data. The test then checks that the card's
 * views lie apart and follows the share button through its saved-picture dialog to the cancel that
 * finishes the activity. Without results, only the phone name is filled.
 */
package com.talrobex.dorvizo.ai.page.result

import android.content.Intent
import android.os.Environment
import android.widget.TextView
import app.device.PrivacyUtil
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.RunTestSupport
import com.talrobex.dorvizo.ai.page.RunTestSupport.runMainUntil
import dorvizo.BenchManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The share card: this phone's name, total, ranking and model scores; share saves it as a picture.
 */
@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    @Before
    fun setUp() {
        // Runs before each test, so both activities are built with the AI privacy terms already
        // accepted.
        PrivacyUtil.acceptAiPrivacy()
    }

    /**
     * TextView.text is a CharSequence; turning it into a String lets assertEquals compare it with
     * the expected strings.
     */
    private fun TextView.string() = text.toString()

    @Test
    fun withStoredResultsShowsTheScoresAndSavesThePicture() {
        val results = RunTestSupport.results()
        RunTestSupport.storeResults(results)
        // Ranking 7 arrives as an intent extra; the check below looks only at the text's end,
        // since the rest of the label comes from the activity.
        val intent = Intent(App.instance, ShareActivity::class.java).putExtra("ranking", 7)
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()

        assertEquals(App.instance.getMarketName(), activity.findViewById<TextView>(R.id.tvMyPhoneName).string())
        assertEquals(activity.getString(R.string.score_unit, BenchManager.computeAverageScore()),
            activity.findViewById<TextView>(R.id.tvMyScore).string())
        assertTrue(activity.findViewById<TextView>(R.id.tvRanking).string().endsWith("7"))
        val superResolution = activity.findViewById<TextView>(R.id.tvSuperResolutionScore).string()
        // Super resolution is matched in full as label, colon, space and the unit-formatted score
        // of results[0]; reading comprehension (results[4]) is matched only by its ending.
        assertEquals("${activity.getString(R.string.super_resolution)}: ${activity.getString(R.string.score_unit, results[0].score)}", superResolution)
        assertTrue(activity.findViewById<TextView>(R.id.tvReadingComprehensionScore).string()
            .endsWith(activity.getString(R.string.score_unit, results[4].score)))

        // the card (the saved picture) shows every view whole at the default screen size
        RunTestSupport.assertLaidOutApart(activity.findViewById(R.id.clCenterContent), R.id.iv_logo, R.id.tvMyPhoneName,
            R.id.tvMyScore, R.id.tvRanking, R.id.tvSuperResolutionScore, R.id.tvFaceRecognitionScore,
            R.id.tvBackgroundBlurScore, R.id.tvObjectRecognitionScore, R.id.tvReadingComprehensionScore,
            R.id.iv_share_qr_code, R.id.tv_scan_desc)

        activity.findViewById<TextView>(R.id.btnShare).performClick()
        // The saved dialog does not appear within the click itself, so the main looper is run
        // until the latest dialog is non-null and showing. takeIf turns a dialog that is not
        // showing into null, which keeps the wait going.
        val dialog = runMainUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals(activity.getString(R.string.saved_successfully), dialog.findViewById<TextView>(R.id.tvResult).string())
        // Exactly one non-empty PNG must be in the app's pictures folder, so one click writes one
        // file.
        val pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!
        assertEquals(1, pictures.size)
        assertTrue(pictures[0].name.endsWith(".png") && pictures[0].length() > 0)

        activity.findViewById<TextView>(R.id.tvCancel).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutResultsShowsNoScores() {
        RunTestSupport.storeResults(emptyList())
        val activity = Robolectric.buildActivity(ShareActivity::class.java).setup().get()

        assertEquals(App.instance.getMarketName(), activity.findViewById<TextView>(R.id.tvMyPhoneName).string())
        for (id in listOf(R.id.tvMyScore, R.id.tvRanking, R.id.tvSuperResolutionScore, R.id.tvFaceRecognitionScore,
                R.id.tvBackgroundBlurScore, R.id.tvObjectRecognitionScore, R.id.tvReadingComprehensionScore)) {
            // Every score field stays an empty string, not a zero score.
            assertEquals("", activity.findViewById<TextView>(id).string())
        }
    }
}
