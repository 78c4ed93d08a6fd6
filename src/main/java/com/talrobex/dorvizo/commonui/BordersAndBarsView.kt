/*
 * Draws a translucent dark fill inside a thin 1dp border and, while needDrawLine is true,
 * horizontal stripes spaced about 3dp apart across the inside. The size is cached in onSizeChanged
 * and read during onDraw, which paints the border first and then the stripes over it. Setting
 * needDrawLine triggers a redraw.
 */
package com.talrobex.dorvizo.commonui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.util.DisplayUtils

class BordersAndBarsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Both stay zero until the first onSizeChanged, so any draw before layout produces zero-length
     * lines.
     */
    private var viewWidth = 0
    private var viewHeight = 0

    var needDrawLine = true
        set(value) {
            field = value
            invalidate()
        }

    init {
        borderPaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = DisplayUtils.dpToPx(1).toFloat()
            color = Color.parseColor("#5500fff5")
        }
        barPaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = 1F
            color = Color.parseColor("#3300f3f7")
        }

    }

    private fun drawBorders(canvas: Canvas) {
        var padding = borderPaint.strokeWidth
        //背景
        canvas.drawARGB(51, 0, 0, 0)
        // Halving the stroke width centres each border line half a stroke in from its edge, so the
        // whole stroke stays inside the view instead of being half clipped.
        padding /= 2
        canvas.drawLine(0F, padding, viewWidth.toFloat(), padding, borderPaint)
        canvas.drawLine(padding, 0F, padding, viewHeight.toFloat(), borderPaint)
        canvas.drawLine(0F, viewHeight - padding, viewWidth.toFloat(), viewHeight - padding, borderPaint)
        canvas.drawLine(viewWidth - padding, 0F, viewWidth - padding, viewHeight.toFloat(), borderPaint)
    }

    private fun drawBars(canvas: Canvas) {
        if (!needDrawLine) return
        val lineWidth = borderPaint.strokeWidth
        val barLineWidth = barPaint.strokeWidth
        val lineDistance = DisplayUtils.dpToPx(3)
        // The first stripe sits one gap plus the border and stripe widths below the top. For
        // example, if dpToPx(1) gives 3, the border is 3px and the gap is 9px, so the first stripe
        // is at 9+3+1=13 and each next one is 10px (1+9) lower.
        var startHeight = lineDistance + lineWidth + barLineWidth
        while (startHeight < viewHeight) {
            // Stripes start and end one border width in from each side, so they stop at the inner
            // edge of the vertical borders.
            canvas.drawLine(lineWidth, startHeight, (viewWidth - lineWidth), startHeight, barPaint)
            startHeight += barLineWidth.toInt() + lineDistance
        }

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBorders(canvas)
        drawBars(canvas)

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
    }
}
