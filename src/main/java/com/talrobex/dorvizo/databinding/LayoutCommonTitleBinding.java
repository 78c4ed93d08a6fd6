/*
 * Binds an existing view tree with a ConstraintLayout root and exposes its ImageView with id
 * ivSetting as the field setting. Only bind is offered, so callers must inflate the layout
 * themselves.
 */
package com.talrobex.dorvizo.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;

public final class LayoutCommonTitleBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView setting;

    private LayoutCommonTitleBinding(@NonNull ConstraintLayout rootView,
        @NonNull ImageView setting) {
        this.rootView = rootView;
        this.setting = setting;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutCommonTitleBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.ivSetting;
            ImageView setting = ViewBindings.findChildViewById(rootView, id);
            if (setting == null) {
                break missingId;
            }

            // Reached only when the lookup succeeded; a root that is not a ConstraintLayout throws
            // ClassCastException here.
            return new LayoutCommonTitleBinding((ConstraintLayout) rootView, setting);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The error is a NullPointerException carrying the resource name, ending in id/ivSetting
        // when that view is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
