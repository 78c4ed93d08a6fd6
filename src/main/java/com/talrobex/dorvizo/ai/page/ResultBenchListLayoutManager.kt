/*
 * Replaces LinearLayoutManager's smooth scroll with one cached scroller moving at 200 / densityDpi
 * ms per pixel. For example, at 480 dpi that is about 0.42 ms per pixel, so a 1000-pixel scroll
 * takes about 417 ms.
 */
package com.talrobex.dorvizo.ai.page

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class ResultBenchListLayoutManager(private val context: Context) : LinearLayoutManager(context) {
    private var smoothScroller: LinearSmoothScroller? = null

    override fun smoothScrollToPosition(
        view: RecyclerView?,
        state: RecyclerView.State?,
        position: Int
    ) {
        if (smoothScroller == null) {
            smoothScroller = object : LinearSmoothScroller(context) {
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
                    return 200f / displayMetrics!!.densityDpi
                }
            }
        }
        // The cached scroller is reused, so its target must be reset on every call.
        smoothScroller!!.targetPosition = position
        startSmoothScroll(smoothScroller)
    }
}
