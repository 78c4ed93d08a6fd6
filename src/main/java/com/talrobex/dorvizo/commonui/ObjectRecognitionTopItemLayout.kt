/*
 * Shows a category title and count beside two stacked image slots, and rotates incoming images
 * through those slots. The first image replaces the empty placeholder in the bottom slot. The
 * second image reveals the top slot. After that, each new image pushes the top slot's bitmap down
 * to the bottom. A private state advances after every showImage call and also decides which slot
 * getImgCoordinatesToSlideTo points at.
 */
package com.talrobex.dorvizo.commonui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.databinding.LayoutObjectRecognitionTopItemBinding
import app.util.DisplayUtils

class ObjectRecognitionTopItemLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val binding: LayoutObjectRecognitionTopItemBinding =
        LayoutObjectRecognitionTopItemBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Starts at TOP, so the first image goes into the bottom slot.
     */
    private var state = TOP

    var categoryCount: Int = 0
        set(value) {
            field = value
            binding.objectCategoryCount.text = field.toString()
        }

    var categoryTitle: String = ""
        set(value) {
            field = value
            binding.objectCategory.text = field
        }

    init {
        binding.aiImageBottom.setImage(BitmapFactory.decodeResource(resources, R.drawable.icon_object_recognition_empty))
        binding.aiImageBottom.needDrawLine = false
        binding.aiImageTop.needDrawLine = false

    }

    fun switchState() {
        // The state moves from TOP to BOTTOM and from there to BOTH, which it then keeps, so it
        // never returns to TOP.
        state = if (state == TOP) BOTTOM else BOTH
    }

    fun showImage(image: Bitmap) {
        when (state) {
            TOP -> {
                binding.aiImageBottom.setImage(image)
            }
            BOTTOM -> {
                binding.aiImageTop.visibility = View.VISIBLE
                binding.aiImageTop.setImage(image)
            }
            else -> {
                // The top slot is only ever filled through setImage(Bitmap), so its bitmap field
                // holds the previous image, which moves down here.
                binding.aiImageBottom.setImage(binding.aiImageTop.bitmap)
                binding.aiImageTop.setImage(image)
            }
        }
        switchState()
    }

    fun incrementCategoryCount() {
        categoryCount += 1
    }

    /**
     * In TOP state the target is the bottom slot, nudged by 5dp and corrected by the DisplayUtils
     * top offset; in any other state it is the top slot's raw window position.
     */
    fun getImgCoordinatesToSlideTo(): Pair<Int, Int> = if (state == TOP) {
        val location: IntArray = IntArray(2).apply { binding.aiImageBottom.getLocationInWindow(this) }
        Pair(
            location[0] + DisplayUtils.dpToPx(5),
            location[1] - DisplayUtils.getTopOffset(App.instance, binding.aiImageBottom) + DisplayUtils.dpToPx(5)
        )
    } else {
        val location: IntArray = IntArray(2).apply { binding.aiImageTop.getLocationInWindow(this) }
        Pair(location[0], location[1])
    }

    companion object {
        private const val TOP = 101
        private const val BOTTOM = 102
        private const val BOTH = 103
    }
}
