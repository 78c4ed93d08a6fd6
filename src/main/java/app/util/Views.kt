package app.util

import android.animation.AnimatorSet
import android.app.Dialog
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import com.talrobex.dorvizo.App

fun View.showView() {
    visibility = View.VISIBLE
}

fun AnimatorSet.cancelIfRunning() {
    if (isRunning) cancel()
}

fun Dialog.dismissIfShowing() {
    if (isShowing) dismiss()
}

/**
 * The app's string resource, formatted with args.
 */
fun getFormattedString(@StringRes id: Int, vararg args: Any?): String = App.instance.getString(id, *args)

/**
 * Callers use this for sizes: the receiver in dp, the result in pixels.
 */
fun Int.dpToPx(): Int = DisplayUtils.dpToPx(this)

fun showToast(@StringRes id: Int) {
    Toast.makeText(App.instance, id, Toast.LENGTH_SHORT).show()
}

private const val FIRST_CLICK_WINDOW_MS = 1000L

/**
 * Only the first click in each second reaches the listener; quick repeats are dropped.
 */
fun View.setFirstOnClickListener(listener: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (lastClick == 0L || now - lastClick >= FIRST_CLICK_WINDOW_MS) {
            lastClick = now
            listener(it)
        }
    }
}
