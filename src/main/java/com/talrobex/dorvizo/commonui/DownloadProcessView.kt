/*
 * Draws a circular progress ring: a faint full circle as the track and a brighter arc that starts
 * at the top and sweeps clockwise in proportion to progress. Only the width is cached, so the
 * drawing treats the view as square.
 */
package com.talrobex.dorvizo.commonui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.util.DisplayUtils

class DownloadProcessView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var viewSize = 0

    var progress = 0
        set(value) {
            // Values outside 0..100 reset to 0 instead of being clamped, so 150 shows an empty
            // ring.
            field = if (value < 0 || value > 100) 0 else value
            invalidate()
        }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressWidth = DisplayUtils.dpToPx(10).toFloat()

    init {
        bgPaint.apply {
            color = Color.parseColor("#3300f3f7")
            strokeWidth = progressWidth
            style = Paint.Style.STROKE
        }
        progressPaint.apply {
            color = Color.parseColor("#00f3f7")
            strokeCap = Paint.Cap.SQUARE
            strokeWidth = progressWidth
            style = Paint.Style.STROKE
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val center = (viewSize / 2).toFloat()
        // The circle's radius is inset by a full stroke width, and so are the arc's bounds on each
        // side, so the track and the arc share one radius.
        canvas.drawCircle(center, center, center - bgPaint.strokeWidth, bgPaint)
        // Each percent is 3.6 degrees, so a progress of 25 sweeps 90 degrees, from -90 (the top)
        // to 0 (the right).
        canvas.drawArc(
            progressPaint.strokeWidth,
            progressPaint.strokeWidth,
            viewSize - progressPaint.strokeWidth,
            viewSize - progressPaint.strokeWidth,
            -90F,
            progress * 3.6F,
            false,
            progressPaint
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewSize = w
    }
}
