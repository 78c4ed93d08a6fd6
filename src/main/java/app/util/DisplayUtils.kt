package app.util

import android.content.Context
import android.content.res.Resources
import android.view.View

object DisplayUtils {
    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat())

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /**
     * How far the window's content area (below the status and title bars) starts from the window
     * top, so a position from getLocationInWindow minus this is a position in the content.
     */
    @JvmStatic
    fun getTopOffset(context: Context, view: View): Int {
        val content = view.rootView.findViewById<View>(android.R.id.content) ?: return 0
        val location = IntArray(2)
        content.getLocationInWindow(location)
        return location[1]
    }
}
