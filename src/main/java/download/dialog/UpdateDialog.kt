/*
 * Builds a dialog from one inflated layout that holds a title, a message and two buttons.
 * Construction fills in the texts and wires both buttons, and setListener attaches the single
 * listener that their taps report to. Each tap dismisses the dialog first and only then calls the
 * listener, which may not be set.
 */
package download.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.talrobex.dorvizo.R

/**
 * Title, message and two buttons (R.layout.dialog_update). A tap on either button closes the
 * dialog and then tells the listener.
 */
open class UpdateDialog(context: Context, title: CharSequence, message: CharSequence) :
    Dialog(context, R.style.common_dialog) {

    /**
     * Resolves both string resources through the context, then hands them to the CharSequence
     * constructor, which does all the work.
     */
    constructor(context: Context, @StringRes title: Int, @StringRes message: Int) :
        this(context, context.getText(title), context.getText(message))

    interface UpdateDialogListener {
        fun onLeftClick(button: Button?)
        fun onRightClick(button: Button?)
    }

    /**
     * The layout is inflated with no parent, and setContentView in init attaches it. Every view
     * lookup in this class goes through this root.
     */
    private val rootView: View = LayoutInflater.from(context).inflate(R.layout.dialog_update, null)
    val cancelButton: Button = rootView.findViewById(R.id.btn_left)
    val confirmButton: Button = rootView.findViewById(R.id.btn_right)
    val contentView: TextView = rootView.findViewById(R.id.tvDialogMessage)
    /**
     * Stays null until setListener is called. Until then a tap only dismisses the dialog, because
     * of the safe calls below.
     */
    private var listener: UpdateDialogListener? = null

    init {
        setContentView(rootView)
        rootView.findViewById<TextView>(R.id.tvDialogTitle).text = title
        contentView.text = message
        cancelButton.setOnClickListener {
            dismiss()
            listener?.onLeftClick(cancelButton)
        }
        confirmButton.setOnClickListener {
            dismiss()
            listener?.onRightClick(confirmButton)
        }
    }

    /**
     * Looks the button up by id inside the root, so it accepts any button id in dialog_update, not
     * only the two fields above.
     */
    fun setButtonText(@IdRes buttonId: Int, @StringRes text: Int) {
        rootView.findViewById<Button>(buttonId).setText(text)
    }

    fun setListener(listener: UpdateDialogListener) {
        this.listener = listener
    }
}
