/*
 * A text view that paints its text with a horizontal two-color gradient and centers the text
 * itself. Colors come from the startColor and endColor attributes and default to white. The
 * gradient is built lazily on first draw from measuredWidth and the colors at that moment.
 */
package com.talrobex.dorvizo.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.talrobex.dorvizo.R

class GradientColorTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    //文字宽高
    private val textBounds = Rect()

    /**
     * Built once on first draw, so later width changes or a newly assigned colors array are not
     * picked up; REPEAT tiles it past measuredWidth.
     */
    private val gradientLazy = lazy {
        LinearGradient(
            0f,
            0f,
            measuredWidth.toFloat(),
            0f,
            colors,
            null,
            Shader.TileMode.REPEAT
        )
    }

    // 2个渐变色
    var colors = intArrayOf(Color.WHITE, Color.WHITE)

    init {
        attrs?.let {
            context.obtainStyledAttributes(attrs, R.styleable.GradientColorTextView).apply {
                // 第一个颜色
                colors[0] = getColor(R.styleable.GradientColorTextView_startColor, Color.WHITE)
                // 第二个颜色
                colors[1] = getColor(R.styleable.GradientColorTextView_endColor, Color.WHITE)
                recycle()
            }
        }
    }

    // 着色
    private val linearGradient: LinearGradient
        get() = gradientLazy.value

    /**
     * Skips super.onDraw and draws one centered line; the baseline is the midline plus half the
     * text height, e.g. height 100 and bounds 40 give y 70.
     */
    override fun onDraw(canvas: Canvas?) {
        canvas?.run {
            //获取文字宽高
            val text = text.toString()
            // Measured on every draw, so the position follows the current text.
            paint.getTextBounds(text, 0, text.length, textBounds)
            paint.shader = linearGradient
            drawText(
                text,
                measuredWidth / 2f - textBounds.width() / 2f,
                measuredHeight / 2f + textBounds.height() / 2f,
                paint
            )
        }
    }

}
