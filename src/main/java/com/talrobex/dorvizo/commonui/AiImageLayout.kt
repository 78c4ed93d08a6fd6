/*
 * Wraps an inflated layout holding a central image view and a line overlay, and fills the image in
 * one of three ways: from a resource id, from a bitmap, or from a file path loaded through Glide.
 */
package com.talrobex.dorvizo.commonui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.talrobex.dorvizo.databinding.LayoutAiImageBinding
import java.io.File

class AiImageLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val binding: LayoutAiImageBinding =
        LayoutAiImageBinding.inflate(LayoutInflater.from(context), this, true)
    val imageView: ImageView? get() = binding.ivCenterSuperResolutionImg

    /**
     * Forwards the flag to the srilvLineView child, so setting it here also changes that child's
     * own setting.
     */
    var needDrawLine = true
        set(value) {
            field = value
            binding.srilvLineView.needDrawLine = value
        }

    /**
     * Only the bitmap overload of setImage updates this field, so after the resource or path
     * overloads it still holds whatever bitmap was set before; ObjectRecognitionTopItemLayout
     * reads it back when moving images between slots.
     */
    var bitmap: Bitmap? = null

    fun setImage(imageResource: Int) {
        binding.ivCenterSuperResolutionImg.setImageResource(imageResource)
    }

    fun setImage(bitmap: Bitmap?) {
        this.bitmap = bitmap
        binding.ivCenterSuperResolutionImg.setImageBitmap(bitmap)
    }

    fun setImage(path: String) {
        Glide.with(context).load(File(path)).into(binding.ivCenterSuperResolutionImg)
    }
}
