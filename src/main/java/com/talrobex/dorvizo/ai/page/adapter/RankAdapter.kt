/*
 * Binds a nullable list of RankItem entries into leaderboard rows, one inflated ItemHolder per
 * row. Callers set rankItems, maxProgress, rankMode and onItemClick on the adapter, and each bind
 * reads them, so changing any of them shows only in rows bound afterwards. Each bind writes every
 * view it touches whichever branch applies: the user's own row or another row, and a present or
 * absent metric block. A recycled row therefore never carries over the previous item's state.
 */
package com.talrobex.dorvizo.ai.page.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.EvaluationResultActivity
import com.talrobex.dorvizo.ai.page.TalrobexBrowserActivity
import com.talrobex.dorvizo.databinding.ItemRecycleAiRankBinding

import dorvizo.RankItem

import app.util.getFormattedString

class RankAdapter(private val context: Context) : RecyclerView.Adapter<ItemHolder>() {

  /**
   * Null until set, and getItemCount then reports 0, so no row is bound. The order of this list is
   * the rank order shown.
   */
  var rankItems: List<RankItem>? = null
  /**
   * Receives the bound position and item when a row's top area is tapped; while null, taps do
   * nothing.
   */
  var onItemClick: ((Int, RankItem) -> Unit)? = null
  /**
   * One bar maximum shared by every row; with the default, a progress of 9000 fills half the bar.
   */
  var maxProgress = 18000
  // 1: the user's own entry shows this device's model name, otherwise the item's name
  var rankMode = 1

  override fun onBindViewHolder(holder: ItemHolder, position: Int) {
    val rankItem = rankItems!![position]
    // The rank number is the 1-based list position, so index 0 shows 1.
    holder.binding.tvRankNo.text = "${position + 1}"
    val name = if (rankItem.isMine) {
      // Both branches put a name into the same imhere string; only the argument differs.
      when (rankMode) {
        1 -> {
          context.getString(R.string.imhere, App.instance.getMarketName())
        }
        else -> {
          context.getString(R.string.imhere, rankItem.name)
        }
      }
    } else {
      // A null name shows as an empty label.
      rankItem.name ?: ""
    }
    holder.binding.tvName.text = name
    holder.binding.tvScore.text = "${rankItem.progress}"
    // The user's own row disables these three texts and every other row enables them. They are set
    // on each bind so that recycled rows reset.
    holder.binding.tvRankNo.isEnabled = !rankItem.isMine
    holder.binding.tvScore.isEnabled = !rankItem.isMine
    holder.binding.tvName.isEnabled = !rankItem.isMine
    holder.binding.progressBar.max = maxProgress
    holder.binding.progressBar.progress = rankItem.progress
    // The own row gets a separate progress drawable; the null theme loads it without theme
    // attributes.
    holder.binding.progressBar.progressDrawable =
      ResourcesCompat.getDrawable(
        context.resources, if (rankItem.isMine) R.drawable.progress_rank_my_pos_bg
        else R.drawable.progress_rank_bg, null
      )
    // The listener captures the position and item of this bind.
    holder.binding.flTopContent.setOnClickListener {
      onItemClick?.invoke(
        position, rankItem
      )
    }
    // Whether the details group shows depends on expanded alone, not on which metric blocks are
    // present.
    holder.binding.groupRankDetails.visibility = if (rankItem.expanded) View.VISIBLE else View.GONE
    // Every row opens the same tips page in the in-app browser, whatever its item.
    holder.binding.ivQuestionMark.setOnClickListener {
      context.startActivity(TalrobexBrowserActivity.createIntent(EvaluationResultActivity.KNOWLEDGE_TIPS_URL))
    }

    // Each metric block's texts are set when that block exists on the item, and cleared otherwise
    // so a recycled row keeps none of the previous item's figures.
    rankItem.superResolution?.let {
      holder.binding.tvScore1.text = it.score
      holder.binding.tvSuperResolution1.text = getFormattedString(R.string.psnr, it.accuracy1)
      holder.binding.tvSuperResolution2.text = getFormattedString(R.string.ssim, it.accuracy2)
      holder.binding.tvSuperResolution3.text = getFormattedString(R.string.fps, it.fps)
    } ?: with(holder.binding) { clearTexts(tvScore1, tvSuperResolution1, tvSuperResolution2, tvSuperResolution3) }

    rankItem.faceRecognition?.let {
      holder.binding.tvScore2.text = it.score
      holder.binding.tvFaceRecognition1.text = getFormattedString(R.string.tar, it.accuracy1)
      holder.binding.tvFaceRecognition3.text = getFormattedString(R.string.fps, it.fps)
    } ?: with(holder.binding) { clearTexts(tvScore2, tvFaceRecognition1, tvFaceRecognition3) }

    rankItem.backgroundBlur?.let {
      holder.binding.tvScore3.text = it.score
      holder.binding.tvBackgroundBlur1.text = getFormattedString(R.string.psnr, it.accuracy1)
      holder.binding.tvBackgroundBlur2.text = getFormattedString(R.string.ssim, it.accuracy2)
      holder.binding.tvBackgroundBlur3.text = getFormattedString(R.string.fps, it.fps)
    } ?: with(holder.binding) { clearTexts(tvScore3, tvBackgroundBlur1, tvBackgroundBlur2, tvBackgroundBlur3) }
    rankItem.objectRecognition?.let {
      holder.binding.tvScore4.text = it.score
      holder.binding.tvObjectRecognition1.text = getFormattedString(R.string.top_one, it.accuracy1)
      holder.binding.tvObjectRecognition2.text = getFormattedString(R.string.top_two, it.accuracy2)
      holder.binding.tvObjectRecognition3.text = getFormattedString(R.string.fps, it.fps)
    } ?: with(holder.binding) { clearTexts(tvScore4, tvObjectRecognition1, tvObjectRecognition2, tvObjectRecognition3) }
    rankItem.readingComprehension?.let {
      holder.binding.tvScore5.text = it.score
      holder.binding.tvReadingComprehension1.text = getFormattedString(R.string.em, it.accuracy1)
      holder.binding.tvReadingComprehension2.text = getFormattedString(R.string.f_one, it.accuracy2)
      holder.binding.tvReadingComprehension3.text = getFormattedString(R.string.fps, it.fps)
    } ?: with(holder.binding) { clearTexts(tvScore5, tvReadingComprehension1, tvReadingComprehension2, tvReadingComprehension3) }
  }

  /**
   * Blanks each given view; the absent-metric branches above use it.
   */
  private fun clearTexts(vararg views: TextView) = views.forEach { it.text = "" }

  override fun getItemCount(): Int {
    return rankItems?.size ?: 0
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
    // attachToRoot is false because RecyclerView adds the row view itself.
    val itemView = ItemRecycleAiRankBinding.inflate(LayoutInflater.from(context), parent, false)
    return ItemHolder(itemView)
  }
}
