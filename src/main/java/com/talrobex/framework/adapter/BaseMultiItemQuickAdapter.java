/*
 * Chooses a layout per item type: resolveItemType reads each item's own type, and
 * createTypedViewHolder looks that type up in layoutIds and passes the layout id to
 * inflateViewHolder. Subclasses register each type with addItemType before holders are created.
 */
package com.talrobex.framework.adapter;

import android.util.SparseIntArray;
import android.view.ViewGroup;

import item.MultiTypeItem;

public abstract class BaseMultiItemQuickAdapter<T extends MultiTypeItem, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    private static final int DEFAULT_VIEW_TYPE = -0x00ff;
    private static final int TYPE_NOT_FOUND = -404;

    private final SparseIntArray layoutIds = new SparseIntArray();

    /**
     * Registers the layout that createTypedViewHolder inflates for items of this view type.
     */
    protected void addItemType(int type, int layoutResId) {
        // Registering the same type again replaces its earlier layout.
        layoutIds.put(type, layoutResId);
    }

    private int getLayoutId(int viewType) {
        // A type with no registered layout yields TYPE_NOT_FOUND, which is -404.
        return layoutIds.get(viewType, TYPE_NOT_FOUND);
    }

    @Override
    protected int resolveItemType(int position) {
        Object item = data.get(position);
        return item instanceof MultiTypeItem ? ((MultiTypeItem) item).getItemType() : DEFAULT_VIEW_TYPE;
    }

    @Override
    protected K createTypedViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, getLayoutId(viewType));
    }
}
