package com.talrobex.dorvizo.ai.page

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

// Swallows every touch so the list cannot be scrolled or clicked
internal class TouchBlocker : RecyclerView.OnItemTouchListener {
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Claiming every event sends it to onTouchEvent, which ignores it.
        return true
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    /**
     * Child requests to stop interception are ignored, so blocking stays in effect.
     */
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }
}
