/*
 * Binds a list of drawable resource ids to square image tiles in a RecyclerView and loads each one
 * through Glide with 16 dp rounded corners. onCreateViewHolder fixes each tile's size once, when
 * the holder is made. onBindViewHolder then only swaps the image, so a recycled holder keeps the
 * size it was given against the parent's height at that time.
 */
package com.talrobex.dorvizo.ai.page

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.talrobex.dorvizo.App
import com.bumptech.glide.Glide
import com.talrobex.dorvizo.R
import app.util.DisplayUtils
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

/**
 * imageIds holds drawable resource ids, which Glide loads directly; its size is the item count.
 */
internal class ResultGalleryAdapter(private val imageIds: List<Int>, private val context: Context) :
    RecyclerView.Adapter<ResultGalleryAdapter.ImgViewHolder>() {
    class ImgViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.iv_result_img_item)
    }

    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }

    /**
     * Built once per adapter and shared by every bind; the dp radius is converted to pixels when
     * the adapter is constructed.
     */
    private val roundedCorners = RoundedCorners(
        DisplayUtils.dpToPx(16)
    )

    override fun onBindViewHolder(holder: ImgViewHolder, position: Int) {
        val options = RequestOptions.bitmapTransform(roundedCorners)
        Glide.with(context).load(imageIds[position]).apply(options).into(holder.imageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImgViewHolder {
        val view = inflater.inflate(R.layout.item_result_gallery, parent, false)
        // Square item: 60% of the screen width, but never taller than the list
        val width = (DisplayUtils.getScreenWidth(App.instance) * 0.6f).toInt()
            .coerceAtMost(parent.height)
        // These params replace the ones taken from the item layout, so the layout's declared width
        // and height have no effect.
        view.layoutParams = RecyclerView.LayoutParams(width, width)

        return ImgViewHolder(view)
    }

    override fun getItemCount(): Int {
        return imageIds.size
    }
}
