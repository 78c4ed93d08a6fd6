/*
 * Shows image sources as rows, with Glide loading each string into an ObjectsHolder's image view.
 */
package com.talrobex.dorvizo.ai.page.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.talrobex.dorvizo.databinding.ItemToBeClassifiedObjectBinding

class ToBeClassificationObjectsAdapter(private val context: Context) :
  RecyclerView.Adapter<ObjectsHolder>() {

  /**
   * Editing this list does not refresh shown rows by itself.
   */
  var items = mutableListOf<String>()

  override fun onBindViewHolder(holder: ObjectsHolder, position: Int) {
    val imageView = holder.aiImageObjects.imageView
    // When the layout exposes no image view, the row gets no load.
    if (imageView != null) {
      Glide.with(context).load(items[position]).into(imageView)
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ObjectsHolder {
    val view = ItemToBeClassifiedObjectBinding.inflate(LayoutInflater.from(context), parent, false)
    return ObjectsHolder(view)
  }

  override fun getItemCount(): Int {
    return items.size
  }

}
