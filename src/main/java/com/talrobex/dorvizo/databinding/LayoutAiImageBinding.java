/*
 * Holds typed references to the two children of the layout_ai_image view tree, an ImageView and a
 * BordersAndBarsView, under a ConstraintLayout root. inflate creates the tree without attaching
 * it, optionally adds it to the parent, then delegates to bind. bind checks both children in a
 * fixed order and builds the binding only when both exist.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.commonui.BordersAndBarsView;

public final class LayoutAiImageBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView ivCenterSuperResolutionImg;

    @NonNull
    public final BordersAndBarsView srilvLineView;

    private LayoutAiImageBinding(@NonNull ConstraintLayout rootView,
        @NonNull ImageView ivCenterSuperResolutionImg,
        @NonNull BordersAndBarsView srilvLineView) {
        this.rootView = rootView;
        this.ivCenterSuperResolutionImg = ivCenterSuperResolutionImg;
        this.srilvLineView = srilvLineView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutAiImageBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.layout_ai_image, parent, false);
        // A null parent with attachToParent true fails here with a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutAiImageBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        // Breaking out of this labeled block skips the return and leaves id set to the first view
        // that was not found. For example, if the ImageView exists but srilvLineView does not, id
        // is R.id.srilvLineView when the message is built.
        missingId: {
            id = R.id.ivCenterSuperResolutionImg;
            ImageView ivCenterSuperResolutionImg = ViewBindings.findChildViewById(rootView, id);
            if (ivCenterSuperResolutionImg == null) {
                break missingId;
            }

            id = R.id.srilvLineView;
            BordersAndBarsView srilvLineView = ViewBindings.findChildViewById(rootView, id);
            if (srilvLineView == null) {
                break missingId;
            }

            return new LayoutAiImageBinding((ConstraintLayout) rootView, ivCenterSuperResolutionImg,
                srilvLineView);
        }
        // getResourceName yields the full package:type/entry form of the id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
