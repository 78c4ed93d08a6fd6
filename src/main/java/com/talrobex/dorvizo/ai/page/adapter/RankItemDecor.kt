/*
 * Adds bottom spacing after each rank row; the dp value is converted to pixels once per row.
 */
package com.talrobex.dorvizo.ai.page.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.util.DisplayUtils

/**
 * Leaves a 5 dp gap under every rank row.
 */
class RankItemDecor : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only the bottom edge is set, and the offset is recomputed for each row on every layout
        // pass.
        outRect.set(0, 0, 0, DisplayUtils.dpToPx(5))
    }
}
