/*
 * Draws a horizontal progress bar made of vertical 2dp strokes separated by equal gaps. The first
 * share of strokes, matching progress, gets the accent colour and the rest get a dim track colour.
 * Size is cached from onSizeChanged, and each progress change redraws.
 */
package com.talrobex.dorvizo.commonui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.talrobex.dorvizo.R
import app.util.DisplayUtils

class ProcessingProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var viewWidth = 0
    private var viewHeight = 0

    var progress = 0
        set(value) {
            // Values outside 0..100 reset to 0 instead of being clamped.
            field = if (value < 0 || value > 100) 0 else value
            invalidate()
        }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressWidth = DisplayUtils.dpToPx(2).toFloat()

    init {
        bgPaint.apply {
            color = Color.parseColor("#314A60")
            strokeWidth = progressWidth
            style = Paint.Style.STROKE
        }
        progressPaint.apply {
            color = ContextCompat.getColor(context, R.color.color_00f3f7)
            strokeWidth = progressWidth
            style = Paint.Style.STROKE
        }
    }

    private fun drawSegments(canvas: Canvas) {
        var startWidth = 0F
        val distance = progressWidth * 2
        // Each slot is a stroke plus an equal gap. For example, with a 6px stroke and a 300px
        // width, count is 25; at progress 40, filledLines is 10.
        val count: Int = ((viewWidth / progressWidth) / 2).toInt()
        val filledLines = (count * (progress / 100F)).toInt() //需要填充颜色的线条
        repeat(count + 1) { i ->
            if (startWidth + progressWidth > viewWidth) return
            if (i + 1 <= filledLines) {
                canvas.drawLine(startWidth + progressWidth, 0F, startWidth + progressWidth, viewHeight.toFloat(), progressPaint)
            } else {
                canvas.drawLine(startWidth + progressWidth, 0F, startWidth + progressWidth, viewHeight.toFloat(), bgPaint)
            }
            // Advances by the stroke width plus an equal gap, truncated to whole pixels.
            startWidth += distance.toInt()
        }
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawSegments(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
    }
}
