/*
 * Shows the stored detection or segmentation results of one model as a three-column grid of
 * thumbnails. A header above the grid shows the model name, score and fps from the launching
 * intent. populate picks the record list from the ScoreManager snapshot and gives the same list to
 * both the grid adapter and the ImageBrowser, so a grid position is also a browser index. Tapping
 * a cell opens the browser at that index, and back hides the browser before it leaves the
 * activity. Detection cells have their detections drawn through DetectionTarget, and segmentation
 * cells lay a half-transparent mask over the source image.
 */
package com.talrobex.dorvizo.ai.page.result

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.infer.InferenceHelper
import com.talrobex.dorvizo.ai.score.DetectRecord
import com.talrobex.dorvizo.ai.score.Record
import com.talrobex.dorvizo.ai.score.ScoreManager
import com.talrobex.dorvizo.ai.score.SegmentRecord
import com.talrobex.dorvizo.commonui.ImageBrowser
import com.talrobex.dorvizo.commonui.NaviBar

class ResultGridActivity : BaseActivity() {
    private var records: List<Record> = listOf()

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        setContentView(R.layout.activity_result_grid)

        findViewById<NaviBar>(R.id.navigation).setListener(object : NaviBar.NaviBarListener {
            override fun onRightClick() {

            }

            override fun onLeftClick() {
                onBackPressed()
            }
        })
        populate()
    }

    override fun onBackPressed() {
        val imageBrowser = findViewById<ImageBrowser>(R.id.imageBrowser)
        // An open image browser consumes the back press, so back from the browser returns to the
        // grid instead of finishing the activity.
        if (imageBrowser.visibility == View.VISIBLE) {
            imageBrowser.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    private fun populate() {
        // Extras may be absent. A null value leaves the header text empty and can never match the
        // ssd name.
        val modelName = intent.getStringExtra("model_name")
        val score = intent.getStringExtra("score")
        val fps = intent.getStringExtra("fps")
        findViewById<TextView>(R.id.modelName).text = modelName
        findViewById<TextView>(R.id.score).text = score
        findViewById<TextView>(R.id.fps).text = fps

        // Any model name other than the ssd string selects evrerex. With no snapshot, the list is
        // empty and the grid shows nothing.
        records = if (modelName == getString(R.string.ssd)) ScoreManager.snapshot?.ssd?.records ?: listOf()
        else ScoreManager.snapshot?.evrerex?.records ?: listOf()
        findViewById<RecyclerView>(R.id.resultGrid).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.resultGrid).adapter = GridAdapter(this, records)
        findViewById<ImageBrowser>(R.id.imageBrowser).setDatas(records)
    }

    class GridHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.img_thumbnail)
        val source: ImageView = itemView.findViewById(R.id.img_source)
        /**
         * Kept so that onViewRecycled can cancel the detection load started for this holder.
         */
        var target: SimpleTarget<Bitmap>? = null
    }

    inner class GridAdapter(private val context: Context, private val records: List<Record>) :
        RecyclerView.Adapter<GridHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridHolder {
            val holder = GridHolder(LayoutInflater.from(context).inflate(R.layout.item_grid_ai_result, parent, false))
            // The listener is attached once per holder but reads the tag when clicked, and
            // onBindViewHolder updates that tag to the current position on every bind.
            holder.itemView.setOnClickListener {
                findViewById<ImageBrowser>(R.id.imageBrowser).scrollAndShow(it.tag as Int)
            }
            return holder
        }

        override fun getItemCount(): Int {
            return records.size
        }

        override fun onBindViewHolder(holder: GridHolder, position: Int) {
            holder.itemView.tag = position
            val item = records[position]
            if (item is DetectRecord) {
                // Visibility and alpha are set in each branch because a holder can be reused
                // between detection and segmentation items.
                holder.source.visibility = View.GONE
                holder.thumbnail.alpha = 1f
                holder.target = DetectionTarget(holder, item)
                Glide.with(context).asBitmap().load("file:///${item.path}").into(holder.target as DetectionTarget)
            } else if (item is SegmentRecord) {
                val size = InferenceHelper.getImageSize(item.path)
                Glide.with(context).load("file:///${item.path}").into(holder.source)
                // The mask is requested at the width and height read from the source image, with
                // transformations turned off.
                Glide.with(context).load("file:///${item.segmentsPath}").apply(RequestOptions().dontTransform().override(size.first, size.second)).into(holder.thumbnail)
                // the segmentation result is shown half transparent over the source image
                holder.source.visibility = View.VISIBLE
                holder.thumbnail.alpha = 0.5f
            }
        }

        override fun onViewRecycled(holder: GridHolder) {
            // Clearing cancels pending loads, so a late result cannot land in a holder that has
            // been rebound to another item.
            holder.target?.also { Glide.with(context).clear(it) }
            Glide.with(context).clear(holder.source)
            Glide.with(context).clear(holder.thumbnail)
            super.onViewRecycled(holder)
        }
    }
}
