/*
 * Exercises SettingsActivity under Robolectric, with privacy consent accepted before every test.
 * Each test builds a fresh activity, clicks one view, and checks the result. That result is
 * finishing for back, or the intents started for the two agreement links, read in click order. The
 * update test changes the shared stub server's advertised version, then pumps the main looper
 * until a dialog is showing. The version is put back in a finally block, so later tests on the
 * same server see 43 again.
 */
package com.talrobex.dorvizo.ai.page.result

import android.app.Dialog
import android.view.View
import app.device.PrivacyUtil
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.PagesTestSupport
import com.talrobex.dorvizo.ai.page.PrivacyActivity
import com.talrobex.dorvizo.ai.page.TalrobexBrowserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Settings: back, the two agreements in the browser, and the update check against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Before
    fun setUp() {
        // Without consent a page listener can close the screen in favour of the splash, as
        // PrivacyFlowTest shows.
        PrivacyUtil.acceptAiPrivacy()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views can be clicked at
     * once.
     */
    private fun start() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun backCloses() {
        val activity = start()
        activity.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun agreementsOpenTheBrowser() {
        val activity = start()
        activity.findViewById<View>(R.id.tvUserAgreement).performClick()
        // Each read takes the oldest started intent off the queue, so the second read below sees
        // the privacy link's intent.
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(TalrobexBrowserActivity::class.java.name, started.component!!.className)
        assertEquals(PrivacyActivity.userProtocolUrl, started.getStringExtra("ARG_URL"))

        activity.findViewById<View>(R.id.tvPrivacyAgreement).performClick()
        started = shadowOf(activity).nextStartedActivity
        assertEquals(TalrobexBrowserActivity::class.java.name, started.component!!.className)
        assertEquals(PrivacyActivity.appProtocolUrl, started.getStringExtra("ARG_URL"))
    }

    @Test
    fun checkForUpdatesOffersTheNewerVersion() {
        // The server offers version 44; this app is 43.
        PagesTestSupport.server.setAppVersion(44, "4.4")
        // The finally block restores version 43 even if an assertion fails, since the server is
        // shared with other tests.
        try {
            val activity = start()
            activity.findViewById<View>(R.id.tvCheckUpdates).performClick()
            // The update answer arrives on another thread, so the looper must be pumped until the
            // dialog shows.
            PagesTestSupport.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog: Dialog = ShadowDialog.getLatestDialog()
            // The class is compared by name, so this test does not import the dialog type.
            assertEquals("download.dialog.UpdateDialog", dialog.javaClass.name)
        } finally {
            PagesTestSupport.server.setAppVersion(43, "4.3")
        }
    }
}
