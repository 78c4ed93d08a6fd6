/*
 * Holds the inflated rank-row binding so RankAdapter can reach every view in a row.
 */
package com.talrobex.dorvizo.ai.page.adapter

import androidx.recyclerview.widget.RecyclerView

import com.talrobex.dorvizo.databinding.ItemRecycleAiRankBinding

class ItemHolder(viewBinding: ItemRecycleAiRankBinding) : RecyclerView.ViewHolder(viewBinding.root) {
    val binding: ItemRecycleAiRankBinding = viewBinding
}
