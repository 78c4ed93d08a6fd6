/*
 * Shows a small centred dialog with a success or failure icon and message, chosen in onCreate from
 * the success flag given to the constructor.
 */
package ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.databinding.DialogShareSaveResultBinding
import app.util.dpToPx
import app.util.getFormattedString

class SaveResultDialog(context: Context, private val success: Boolean): Dialog(context, R.style.common_dialog) {
    private lateinit var binding: DialogShareSaveResultBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // binding is lateinit and assigned only here, so views cannot be touched before onCreate
        // runs.
        binding = DialogShareSaveResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window?.run {
            setGravity(Gravity.CENTER)
        }
        window?.apply {
            attributes = attributes.apply {
                // Fixed width from 200.dpToPx(), independent of screen size; height wraps the
                // content.
                width = 200.dpToPx()
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }

        // true shows share_success with saved_successfully; false shows share_fail with
        // saved_fail.
        if (success){
            binding.ivSaveResult.setImageResource(R.drawable.share_success)
            binding.tvResult.text = getFormattedString(R.string.saved_successfully)
        }
        else {
            binding.ivSaveResult.setImageResource(R.drawable.share_fail)
            binding.tvResult.text = getFormattedString(R.string.saved_fail)
        }
    }
}
