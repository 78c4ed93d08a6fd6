/*
 * Inflates a vertical, centered panel that shows the device brand, can run a one-time scan-line
 * animation, and wires its toggle button to an inference page's stop dialog. The needScan XML
 * attribute is read once at construction, and startScanAnimation checks it together with a started
 * flag, so only the first call with needScan true has any effect.
 */
package com.talrobex.dorvizo.commonui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.os.Build
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.InferPage

class EvaluationWidget @JvmOverloads constructor(ctx: Context, attr: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(ctx, attr, defStyleAttr) {

    /**
     * Set on the first real run of startScanAnimation and never cleared, so the animation starts
     * at most once per widget instance.
     */
    private var animationStarted = false
    var needScan = false

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        LayoutInflater.from(context).inflate(R.layout.evaluation_layout, this)
        // The layout is inflated into this view first, so the brand view exists when it is looked
        // up.
        findViewById<TextView>(R.id.brand).text = Build.BRAND

        if (null != attr) {
            val typedArray = context.obtainStyledAttributes(attr, R.styleable.EvaluationWidget)
            // needScan defaults to false, so without the attribute startScanAnimation does
            // nothing.
            needScan = typedArray.getBoolean(R.styleable.EvaluationWidget_needScan, false)
            typedArray.recycle()
        }
    }

    fun startScanAnimation() {
        if (needScan && !animationStarted) {
            animationStarted = true
            val scanAnimation = AnimationUtils.loadAnimation(context, R.anim.scan_line_anim)
            // The animation is attached before the line is made visible and started, so the line
            // appears already animating.
            findViewById<ImageView>(R.id.scanningLine).animation = scanAnimation
            findViewById<ImageView>(R.id.scanningLine).visibility = View.VISIBLE
            scanAnimation.startNow()
        }
    }

    fun setupToggleClick(inferActivity: InferPage) {
        findViewById<Button>(R.id.toggle).setOnClickListener {
            inferActivity.stopDialog.show()
        }
    }

}
