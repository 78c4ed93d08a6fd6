package com.talrobex.dorvizo.ai.page

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.TextView
import android.content.Context
import app.device.PrivacyUtil
import app.startup.AppInitializer
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.result.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The first start: the splash screen asks for privacy consent; Yes goes on to the rank list,
 * No twice closes the app.
 */
@RunWith(RobolectricTestRunner::class)
class PrivacyFlowTest {
    /** Starts the splash screen and the consent screen it asks for. */
    private fun startSplash(): Pair<SplashActivity, Intent> {
        assertTrue(PrivacyUtil.isAiPrivacyPending())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val privacyIntent = shadowOf(splash).nextStartedActivityForResult.intent
        assertEquals(PrivacyActivity::class.java.name, privacyIntent.component!!.className)
        return splash to privacyIntent
    }

    @Test
    fun acceptingOpensTheRankList() {
        PagesTestSupport.server
        val (splash, privacyIntent) = startSplash()
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, privacyIntent).setup().get()
        privacy.findViewById<Button>(R.id.btnPrivacyYes).performClick()
        assertTrue(privacy.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).resultCode)
        assertFalse(PrivacyUtil.isAiPrivacyPending())

        shadowOf(splash).receiveResult(privacyIntent, Activity.RESULT_OK, null)
        // No result is stored yet, so after at least 3 s the splash opens the rank list.
        var next: Intent? = null
        PagesTestSupport.waitUntil {
            next = generateSequence { shadowOf(splash).nextStartedActivity }
                .firstOrNull { it.component?.className != PrivacyActivity::class.java.name }
            next != null
        }
        assertEquals(StartActivity::class.java.name, next!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun decliningTwiceCloses() {
        val (splash, privacyIntent) = startSplash()
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, privacyIntent).setup().get()
        // Back is ignored, and the first No only asks again.
        privacy.onBackPressed()
        privacy.findViewById<Button>(R.id.btnPrivacyNo).performClick()
        assertFalse(privacy.isFinishing)
        privacy.findViewById<TextView>(R.id.privacy_no).performClick()
        assertTrue(privacy.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(privacy).resultCode)

        shadowOf(splash).receiveResult(privacyIntent, Activity.RESULT_CANCELED, null)
        assertTrue(splash.isFinishing)
        assertTrue(PrivacyUtil.isAiPrivacyPending())
    }

    @Test
    fun aScreenOpenedWithoutConsentGoesBackToTheSplash() {
        // Once consent is given the app registers its page listener...
        PrivacyUtil.acceptAiPrivacy()
        AppInitializer.registerPageListener(App.instance)
        // ...and a screen opened while consent is missing again is closed in favour of the splash.
        App.instance.getSharedPreferences("dorvizo", Context.MODE_PRIVATE).edit()
            .remove("sp_accept_ai_privacy_code").commit()
        assertTrue(PrivacyUtil.isAiPrivacyPending())
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(settings.isFinishing)
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun onAChinesePhoneTheLinksCoverTheTwoTitles() {
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val content = privacy.findViewById<TextView>(R.id.tvPrivacyContent)
        val text = content.text as Spanned
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("用户协议", "隐私保护政策"), links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        // the first opens the user agreement in the app's browser
        links[0].onClick(content)
        val browser = shadowOf(privacy).nextStartedActivity
        assertEquals(TalrobexBrowserActivity::class.java.name, browser.component!!.className)
        assertEquals(PrivacyActivity.userProtocolUrl, browser.getStringExtra("ARG_URL"))
    }
}
