package app.util

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Makes a RecyclerView settle on one item at a time and reports the item it settles on.
 */
class RecyclerPager(private val listener: PageListener) {
    interface PageListener {
        fun onPageSelected(index: Int)
    }

    private val snapHelper = PagerSnapHelper()
    private var current = RecyclerView.NO_POSITION

    fun attach(recyclerView: RecyclerView) {
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val layoutManager = recyclerView.layoutManager ?: return
                val position = snapHelper.findSnapView(layoutManager)?.let { layoutManager.getPosition(it) } ?: return
                if (position != current) {
                    current = position
                    listener.onPageSelected(position)
                }
            }
        })
    }
}
