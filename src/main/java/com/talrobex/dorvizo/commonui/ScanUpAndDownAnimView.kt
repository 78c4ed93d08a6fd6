/*
 * Plays a scan effect in which a linear ValueAnimator drives lineProgress from 0 to 1. Each frame
 * draws only the part of a grid bitmap below that fraction and, optionally, a scanning-line bitmap
 * at that height, so the grid disappears from the top as the line moves down. XML attributes can
 * set the grid drawable, the repeat count and mode, the duration and whether the line shows;
 * without attributes the defaults in init apply. startAnimation runs the animator and calls a
 * callback at the end, and resetProgress restores the full grid.
 */
package com.talrobex.dorvizo.commonui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.talrobex.dorvizo.R

class ScanUpAndDownAnimView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Decoded when the property initialises, unlike the grid bitmap, which has to wait until the
     * attributes are read.
     */
    private val lineBitmap = BitmapFactory.decodeResource(resources, R.drawable.scanning_line)
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Fraction from 0 to 1 set by the animator; at 0 the whole grid shows and the line sits at the
     * top.
     */
    private var lineProgress = 0F
    private val srcRect = Rect()
    private val dstRect = Rect()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val animator = ValueAnimator.ofFloat(0F, 1F)

    var lineEnable = true
        set(value) {
            field = value
            invalidate()
        }

    private var startResourceId: Int = R.drawable.ai_scanning_grid
    /**
     * lateinit because the drawable id is known only after the attributes are read; it is decoded
     * near the end of init.
     */
    private lateinit var startBitmap: Bitmap

    private var startBitmapWidth: Int = 0
    private var startBitmapHeight: Int = 0
    private var lineBitmapWidth: Int = 0
    private var lineBitmapHeight: Int = 0

    init {
        var repeatCount = 0
        var repeatMode = ValueAnimator.RESTART
        var duration = 1000
        // Without attributes, as when created from code, the defaults above and the default grid
        // drawable stay.
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScanUpAndDownAnimView)
            startResourceId = typedArray.getResourceId(R.styleable.ScanUpAndDownAnimView_startDrawable, R.drawable.ai_scanning_grid)
            repeatCount = typedArray.getInt(R.styleable.ScanUpAndDownAnimView_repeatCount, 0)
            repeatMode = typedArray.getInt(R.styleable.ScanUpAndDownAnimView_repeatMode, ValueAnimator.RESTART)
            duration = typedArray.getInt(R.styleable.ScanUpAndDownAnimView_lineDuration, 1000)
            // This assignment goes through the lineEnable setter, which calls invalidate during
            // construction.
            lineEnable = typedArray.getBoolean(R.styleable.ScanUpAndDownAnimView_enableLine, true)
            typedArray.recycle()
        }
        startBitmap = BitmapFactory.decodeResource(resources, startResourceId)
        startBitmapHeight = startBitmap.height
        startBitmapWidth = startBitmap.width
        lineBitmapHeight = lineBitmap.height
        lineBitmapWidth = lineBitmap.width
        animator.apply {
            this.duration = duration.toLong()
            this.repeatCount = repeatCount
            this.repeatMode = repeatMode
            interpolator = LinearInterpolator()
            // On each frame the animated fraction is stored and the view redraws; a value that is
            // not a Float is skipped.
            addUpdateListener { animation -> updateProgress(this@ScanUpAndDownAnimView, animation) }
        }

    }

    private fun updateProgress(view: ScanUpAndDownAnimView, valueAnimator: ValueAnimator) {
        (valueAnimator.animatedValue as? Float)?.let {
            view.lineProgress = it
            view.invalidate()
        }
    }

    private fun drawBitmapRect(canvas: Canvas, view: ScanUpAndDownAnimView, bitmap: Bitmap) {
        canvas.drawBitmap(bitmap, view.srcRect, view.dstRect, view.paint)
    }

    fun startAnimation(afterEnd: () -> Unit = {}) {
        animator.apply {
            // Clears earlier Animator listeners so only the latest afterEnd runs; the update
            // listener from init stays, because update listeners are kept separately.
            removeAllListeners()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Android also calls onAnimationEnd after a cancel, so afterEnd runs in that
                    // case too.
                    afterEnd()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
        }.start()
    }

    fun resetProgress() {
        lineProgress = 0F
        invalidate()
    }


    override fun onDraw(canvas: Canvas?) {
        canvas?.let {
            // The grid source and the destination are cropped at the same fraction. For example,
            // at 0.25 with a 400px-tall grid and an 800px-tall view, source rows 100..400 map onto
            // view rows 200..800.
            srcRect.set(0, (startBitmapHeight * lineProgress).toInt(), startBitmapWidth, startBitmapHeight)
            dstRect.set(0, (viewHeight * lineProgress).toInt(), viewWidth, viewHeight)
            drawBitmapRect(it, this, startBitmap)
            //draw line
            if (lineEnable) {
                // The line's top edge follows the progress point and keeps the bitmap's own
                // height, stretched only horizontally to the view width; at progress 1 it starts
                // at the view's bottom edge.
                val progressBitmapTop = (viewHeight * lineProgress).toInt()
                srcRect.set(0, 0, lineBitmapWidth, lineBitmapHeight)
                dstRect.set(0, progressBitmapTop, viewWidth, progressBitmapTop + lineBitmapHeight)
                drawBitmapRect(it, this, lineBitmap)
            }
        }
    }

    /**
     * Size comes from the measured dimensions here, not from onSizeChanged.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewHeight = measuredHeight
        viewWidth = measuredWidth
    }
}
