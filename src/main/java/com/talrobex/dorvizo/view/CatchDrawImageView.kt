package com.talrobex.dorvizo.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.ImageView
import reflectutil.Logger

/**
 * An ImageView whose failing draw (for example a bitmap recycled while still shown) is logged
 * instead of crashing the screen.
 */
class CatchDrawImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
        } catch (e: RuntimeException) {
            Logger.e("CatchDrawImageView", "draw failed: ${e.message}")
        }
    }
}
