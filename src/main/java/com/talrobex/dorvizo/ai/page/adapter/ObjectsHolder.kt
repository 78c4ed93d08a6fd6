/*
 * Takes the row's AiImageLayout from its binding once at creation, so
 * ToBeClassificationObjectsAdapter looks up no views while binding.
 */
package com.talrobex.dorvizo.ai.page.adapter

import androidx.recyclerview.widget.RecyclerView

import com.talrobex.dorvizo.commonui.AiImageLayout
import com.talrobex.dorvizo.databinding.ItemToBeClassifiedObjectBinding

class ObjectsHolder(viewBinding: ItemToBeClassifiedObjectBinding) :
    RecyclerView.ViewHolder(viewBinding.root) {
    val aiImageObjects: AiImageLayout = viewBinding.aiImageObjects
}
