/*
 * Shows one row per benchmark result. Each row maps the result's model name constant to a
 * localized task label and fills in the score, two parameter texts and an FPS text from that
 * result. The list is replaced as a whole through setData, which redraws every row.
 */
package com.talrobex.dorvizo.ai.page

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import com.talrobex.dorvizo.databinding.ItemResultBenchInfoBinding

internal class ResultInfoAdapter(data: List<SingleBenchResult>, private val context: Context) :
    RecyclerView.Adapter<ResultInfoAdapter.ViewHolder>() {
    private var results: List<SingleBenchResult> = data
    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }

    class ViewHolder(val binding: ItemResultBenchInfoBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val result = results[position]

        /**
         * A name that matches none of the five constants leaves the label blank instead of
         * failing.
         */
        holder.binding.tvModelName.text = when (result.modelName) {
            SingleBenchResult.NAME_SUPER_RESOLUTION -> context.getString(R.string.super_resolution)
            SingleBenchResult.NAME_CLASSIFIER -> context.getString(R.string.object_recognition)
            SingleBenchResult.NAME_BERT -> context.getString(R.string.reading_comprehension)
            SingleBenchResult.NAME_BOKEH -> context.getString(R.string.background_blur)
            SingleBenchResult.NAME_FACE_NET -> context.getString(R.string.face_recognition)
            else -> ""
        }

        /**
         * Rounds to a whole number with no decimals, so 87.6 becomes "88"; the formatting follows
         * the default locale.
         */
        holder.binding.tvScore.text = String.format("%.0f", result.score)

        holder.binding.tvParam1.text = result.p1DescText
        holder.binding.tvParam2.text = result.p2DescText

        holder.binding.tvFps.text = result.fpsDescText

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ItemResultBenchInfoBinding.inflate(
                inflater,
                parent,
                false
            )
        )
    }

    /**
     * There is no diffing here: the new list reference is stored and notifyDataSetChanged rebinds
     * every row.
     */
    fun setData(newData: List<SingleBenchResult>) {
        results = newData
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return results.size
    }
}
