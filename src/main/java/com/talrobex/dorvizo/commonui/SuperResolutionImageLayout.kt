/*
 * A compound view that inflates its own layout around a center image, two frame images and a
 * scan-line view. The before and after methods switch which frame is shown and tie the scan line's
 * enablement to that switch, while startScanLine and stopScanLine drive the line's animation.
 * setImage accepts a resource, a bitmap or a file path; only the bitmap and path overloads
 * remember what was shown.
 */
package com.talrobex.dorvizo.commonui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.talrobex.dorvizo.databinding.LayoutSuperResolutionImageBinding
import com.bumptech.glide.request.RequestOptions
import java.io.File

class SuperResolutionImageLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Inflated with attachToParent true, so the layout's children become children of this view.
     */
    private val binding = LayoutSuperResolutionImageBinding.inflate(
        LayoutInflater.from(context),
        this,
        true
    )

    /**
     * 扫描线是否可用
     */
    var scanLineEnable = false
        set(value) {
            field = value
            // Mirrors the flag into the line view so both stay in step.
            binding.srilvLineView.lineEnable = value
        }
    var bitmap: Bitmap? = null
    /**
     * Written only by the path overload of setImage; stays empty until then.
     */
    var contentImagePath = ""
        private set

    /**
     * 开始扫描，并且结束后的回调
     */
    fun startScanLine(afterEnd: () -> Unit) {
        // afterEnd goes to the line view, which decides when to call it.
        binding.srilvLineView.startAnimation(afterEnd)
    }

    /**
     * 停止扫描
     */
    fun stopScanLine() {
        binding.srilvLineView.resetProgress()
    }

    /**
     * 显示前的UI
     */
    fun showBeforeView() {
        scanLineEnable = false
        binding.ivBigFrame.visibility = View.VISIBLE
        binding.ivBigFrameScan.visibility = View.GONE
    }

    /**
     * 显示后UI
     */
    fun showAfterView() {
        scanLineEnable = true
        binding.ivBigFrame.visibility = View.GONE
        binding.ivBigFrameScan.visibility = View.VISIBLE
    }

    fun setImage(imageResource: Int) {
        binding.ivCenterSuperResolutionImg.setImageResource(imageResource)
    }

    fun setImage(bitmap: Bitmap?) {
        this.bitmap = bitmap
        binding.ivCenterSuperResolutionImg.setImageBitmap(bitmap)
    }

    fun setImage(path: String) {
        contentImagePath = path
        val file = File(path)
        // The current drawable serves as placeholder, so the old image stays visible until the
        // file has loaded.
        Glide.with(context).load(file).apply(RequestOptions().placeholder(binding.ivCenterSuperResolutionImg.drawable))
            .into(binding.ivCenterSuperResolutionImg)
    }

    // srilvLineView
    fun setSrilvLineViewVisibility(visibility: Int) {
        binding.srilvLineView.visibility = visibility
    }
}
