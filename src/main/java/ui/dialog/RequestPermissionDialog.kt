/*
 * Shows a centred two-button dialog and returns the user's choice through a coroutine.
 * awaitConfirmation calls show(), which runs onCreate the first time and so assigns binding before
 * the click listeners are attached. The continuation is resumed by whichever button is tapped
 * first.
 */
package ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.databinding.DialogReqPermissionBinding
import app.util.DisplayUtils
import kotlinx.coroutines.suspendCancellableCoroutine
import app.util.dpToPx
import kotlin.coroutines.resume

class RequestPermissionDialog(context: Context): Dialog(context, R.style.common_dialog) {

    private lateinit var binding: DialogReqPermissionBinding

    /**
     * Suspends until one of the two buttons is tapped, resuming true for btnGoDelegating and
     * false for ivClose.
     */
    suspend fun awaitConfirmation() = suspendCancellableCoroutine<Boolean> { cont ->
        show()

        binding.btnGoDelegating.setOnClickListener {
            // Clearing the listener and dismissing before resuming keep a repeat tap from resuming
            // the same continuation twice, which would throw.
            binding.btnGoDelegating.setOnClickListener(null)
            dismiss()
            cont.resume(true)
        }
        binding.ivClose.setOnClickListener {
            binding.ivClose.setOnClickListener(null)
            dismiss()
            cont.resume(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogReqPermissionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Centres the window; the width below fills the screen except for a fixed dp margin.
        window?.run {
            setGravity(Gravity.CENTER)
        }
        window?.apply {
            attributes = attributes.apply {
                // Width is the screen width less the value 92.dpToPx() gives; height follows
                // the content.
                width = DisplayUtils.getScreenWidth(context) - 92.dpToPx()
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }
}
