/*
 * Turns UpdateDialog into a one-button dialog by hiding the cancel button; the confirm button's
 * text and tap action can be set here.
 */
package dialog

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import download.dialog.UpdateDialog

/**
 * The update dialog with one button: only the right button is shown.
 */
class ConfirmDialog(context: Context, @StringRes title: Int, @StringRes message: Int) :
    UpdateDialog(context, title, message) {

    init {
        cancelButton.visibility = View.GONE
    }

    fun setButtonText(@StringRes text: Int) {
        confirmButton.setText(text)
    }

    fun setButtonClickListener(listener: () -> Unit) {
        // This replaces the handler UpdateDialog set, so a listener given to setListener no longer
        // hears taps on this button.
        confirmButton.setOnClickListener {
            dismiss()
            listener()
        }
    }
}
