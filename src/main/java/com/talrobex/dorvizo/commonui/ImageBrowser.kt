/*
 * Shows a list of records as horizontal pages that snap one at a time, loading each image with
 * Glide from its file path. setDatas replaces the list and refreshes the adapter, scrollAndShow
 * makes the view visible at a valid position, and a single tap on any page hides it again. Segment
 * records lay a half-transparent mask over the source image, with the mask decoded at the source's
 * pixel size. Detection records load the bitmap and show it with the detections drawn on.
 */
package com.talrobex.dorvizo.commonui

import android.content.Context
import android.graphics.Bitmap
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.infer.InferenceHelper
import com.talrobex.dorvizo.ai.score.DetectRecord
import com.talrobex.dorvizo.ai.score.Record
import com.talrobex.dorvizo.ai.score.SegmentRecord

class ImageBrowser @JvmOverloads constructor(ctx: Context, attr: AttributeSet? = null, defaultStyle: Int = 0)
    : RecyclerView(ctx, attr, defaultStyle) {

    /**
     * Read by the adapter for both the count and the binding, and replaced whole by setDatas
     * rather than changed in place.
     */
    private var items: List<Record> = emptyList()

    init {
        layoutManager = LinearLayoutManager(ctx, HORIZONTAL, false)
        adapter = BrowserAdapter()
        // The snap helper makes each scroll or fling settle on a single item.
        PagerSnapHelper().attachToRecyclerView(this)

        // Taps are watched but not consumed, so scrolling still works while a tap on any page
        // hides the browser.
        addOnItemTouchListener(TapGestureListener(this, object : OnItemClickListener {
            override fun onItemClick(view: View) {
                hide()
            }
        }))
    }

    inner class BrowserAdapter : RecyclerView.Adapter<ImageViewHolder>() {

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            bindItem(holder, position)
        }

        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ImageViewHolder {
            return inflateHolder(group, viewType)
        }

        fun inflateHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_image_browser, parent, false)
            return ImageViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        fun bindItem(holder: ImageViewHolder, position: Int) {
            val model = items[position]
            // Records of any other type bind nothing, so a recycled holder keeps whatever it
            // showed last.
            if (model is SegmentRecord) {
                // The source's size is passed to override for the mask load, so the mask is
                // decoded at the same pixel size as the source and lines up with it, while
                // dontTransform stops Glide from cropping or fitting it.
                val pair = InferenceHelper.getImageSize(model.path)
                val imageWidth = pair.first
                val imageHeight = pair.second
                Glide.with(context).load("file:///${model.path}").into(holder.sourceImage)
                Glide.with(context).load("file:///${model.segmentsPath}")
                        .apply(RequestOptions().dontTransform().override(imageWidth, imageHeight))
                        .into(holder.bigImage)
                holder.sourceImage.visibility = View.VISIBLE

                // Half transparency lets the source image beneath the mask show through.
                holder.bigImage.alpha = 0.5f
            } else if (model is DetectRecord) {
                // Holders are reused across record types, so each branch resets the visibility and
                // alpha that the other branch sets.
                holder.sourceImage.visibility = GONE
                holder.bigImage.alpha = 1f
                Glide.with(context).asBitmap().load("file:///${model.path}")
                        .into(DetectBitmapTarget(holder, model))
            }
        }

        /**
         * The record must be a DetectRecord, as the cast in onResourceReady requires. The target is
         * bound to the holder's image view, so a later load into that view cancels this one.
         */
        inner class DetectBitmapTarget(private val holder: ImageViewHolder, private val record: Record) : BitmapImageViewTarget(holder.bigImage) {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                // The loaded bitmap is not shown as is; the image view gets the result of
                // drawDetections instead.
                holder.bigImage.setImageBitmap(InferenceHelper.drawDetections(resource, record as DetectRecord))
            }
        }
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bigImage: ImageView = itemView.findViewById(R.id.bigImage)
        val sourceImage: ImageView = itemView.findViewById(R.id.sourceImage)
    }

    fun setDatas(datas: List<Record>) {
        this.items = datas
        adapter!!.notifyDataSetChanged()
    }

    fun scrollAndShow(position: Int) {
        // Any out-of-range position, including every position while the list is empty, leaves the
        // view hidden or as it was.
        if (position in 0 until items.size) {
            scrollToPosition(position)
            visibility = View.VISIBLE
        }
    }

    fun hide() {
        if (visibility != View.GONE) {
            visibility = View.GONE
        }
    }

    internal class TapGestureListener(recyclerView: RecyclerView,
                                      private val listener: ImageBrowser.OnItemClickListener?) : RecyclerView.SimpleOnItemTouchListener() {
        private val gestureDetector: GestureDetectorCompat


        init {
            gestureDetector = GestureDetectorCompat(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    // A tap that falls between children finds no view, and nothing is reported.
                    val childView = recyclerView.findChildViewUnder(e.x, e.y)
                    if (childView != null && listener != null) {
                        listener.onItemClick(childView)
                    }
                    return true
                }
            })
        }

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            gestureDetector.onTouchEvent(e)
            // Returning false means the touch stream is never taken over, so the RecyclerView
            // still scrolls while the detector only watches for taps.
            return false
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View)
    }
}
