/*
 * Builds two shared widgets outside any layout and checks that they can be shown. The scan view is
 * measured, laid out and drawn at 100 by 100, and the guide dialog fragment is shown in a
 * FragmentActivity.
 */
package com.talrobex.dorvizo.commonui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import androidx.fragment.app.FragmentActivity
import com.talrobex.framework.curtain.GuideDialogFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Shared widgets made from code rather than from a layout. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @Test
    fun scanViewMadeFromCodeDrawsTheDefaultGrid() {
        val view = ScanUpAndDownAnimView(RuntimeEnvironment.getApplication())
        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY))
        view.layout(0, 0, 100, 100)
        // No assertion follows: the test fails only if drawing throws.
        view.draw(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun guideDialogShows() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val guide = GuideDialogFragment()
        guide.show(activity.supportFragmentManager, "guide")
        // show only schedules the transaction; running it now makes the dialog exist before
        // requireDialog is called.
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(guide.requireDialog().isShowing)
    }
}
