/*
 * Checks ActivityNavigator. startActivity must build an intent for the target class that carries
 * the given name-value extras. keepOnly must finish a running screen of another class while
 * leaving the kept class and a screen that is only created. A start from the application context
 * must add FLAG_ACTIVITY_NEW_TASK. The browser screen is built from the very intent that
 * startActivity produced.
 */
package app.util

import app.device.PrivacyUtil
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.ai.page.TalrobexBrowserActivity
import com.talrobex.dorvizo.ai.page.result.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityNavigatorTest {
    @Test
    fun startsWithExtrasAndKeepsOnlyOneScreen() {
        PrivacyUtil.acceptAiPrivacy()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Extras are given as pairs, so each value keeps its type: one is read back with
        // getStringExtra, the other with getIntExtra.
        ActivityNavigator.startActivity(settings, TalrobexBrowserActivity::class.java, "ARG_URL" to "http://127.0.0.1:9/", "ranking" to 7)
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(TalrobexBrowserActivity::class.java.name, intent.component!!.className)
        assertEquals("http://127.0.0.1:9/", intent.getStringExtra("ARG_URL"))
        assertEquals(7, intent.getIntExtra("ranking", 0))

        val browser = Robolectric.buildActivity(TalrobexBrowserActivity::class.java, intent).setup().get()
        // A screen still being created is not closed.
        val created = Robolectric.buildActivity(SettingsActivity::class.java).create().get()
        ActivityNavigator.keepOnly(TalrobexBrowserActivity::class.java)
        assertTrue(settings.isFinishing)
        assertFalse(browser.isFinishing)
        assertFalse(created.isFinishing)
        // From the application context the screen opens in a new task.
        ActivityNavigator.startActivity(App.instance, SettingsActivity::class.java)
        // An application context has no task of its own, so an activity started from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(shadowOf(App.instance).nextStartedActivity.flags and android.content.Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
