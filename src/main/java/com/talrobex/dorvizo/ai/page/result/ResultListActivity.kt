/*
 * Shows the classification results of one model as a vertical list. Each row holds the image
 * thumbnail and the record's formatted text, under a header with the model name, score and fps
 * from the launching intent. populate chooses between the resnet34 and inceptionV3 records of the
 * ScoreManager snapshot. initContent then builds the adapter from that list and adds a spacing
 * decoration.
 */
package com.talrobex.dorvizo.ai.page.result

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.score.ClassifyRecord
import com.talrobex.dorvizo.ai.score.ScoreManager
import app.util.DisplayUtils
import com.talrobex.dorvizo.commonui.NaviBar

class ResultListActivity : BaseActivity() {
    private var records: List<ClassifyRecord> = listOf()
    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        setContentView(R.layout.activity_result_list)

        findViewById<NaviBar>(R.id.navigation).setListener(object : NaviBar.NaviBarListener {
            override fun onRightClick() {

            }

            override fun onLeftClick() {
                onBackPressed()
            }
        })
        // This call must come before the adapter is built. ListAdapter keeps the list it is given,
        // and before populate the field still holds the empty list.
        populate()

        findViewById<RecyclerView>(R.id.resultList).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.resultList).adapter = ListAdapter(this, records)
        findViewById<RecyclerView>(R.id.resultList).addItemDecoration(ListSpacingDecoration())
    }

    private fun populate() {
        val modelName = intent.getStringExtra("model_name")
        val score = intent.getStringExtra("score")
        val fps = intent.getStringExtra("fps")
        findViewById<TextView>(R.id.modelName).text = modelName
        findViewById<TextView>(R.id.score).text = score
        findViewById<TextView>(R.id.fps).text = fps
        // Only the resnet string selects resnet34. Any other or missing name shows inceptionV3,
        // and with no snapshot the list is empty.
        records = if (modelName == getString(R.string.resnet)) ScoreManager.snapshot?.resnet34?.records ?: listOf()
        else ScoreManager.snapshot?.inceptionV3?.records ?: listOf()
    }

    class ListAdapter(private val context: Context, private val records: List<ClassifyRecord>) :
        RecyclerView.Adapter<ListAdapter.ListHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListHolder {
            return ListHolder(LayoutInflater.from(context).inflate(R.layout.item_recycle_ai_result, parent, false))
        }

        override fun getItemCount(): Int {
            return records.size
        }

        override fun onBindViewHolder(holder: ListHolder, position: Int) {
            val item = records[position]
            // item.path is loaded as a local file URI.
            Glide.with(context).load("file:///${item.path}").into(holder.thumbnail)
            holder.resultText.text = item.format()
        }

        class ListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val thumbnail: ImageView = itemView.findViewById(R.id.img_thumbnail)
            val resultText: TextView = itemView.findViewById(R.id.tv_result)
        }
    }

    class ListSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Every item, the last one included, gets a 10 dp gap below it and no other offset.
            outRect.set(0, 0, 0, DisplayUtils.dpToPx(10f))
        }
    }
}
