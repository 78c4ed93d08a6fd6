/*
 * Plain RecyclerView holder that only wraps one item view.
 */
package com.talrobex.framework.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View view) {
        super(view);
    }
}
