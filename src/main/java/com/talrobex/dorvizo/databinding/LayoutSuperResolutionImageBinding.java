/*
 * Binds the layout_super_resolution_image tree, a ConstraintLayout holding two ImageViews, a
 * CatchDrawImageView and a ScanUpAndDownAnimView, and exposes each child as a final field. inflate
 * inflates without attaching, adds the root to parent when asked, and then runs bind. bind
 * resolves the four ids one after another. It either returns a fully populated binding or throws a
 * NullPointerException naming the first id it could not find.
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
import com.talrobex.dorvizo.commonui.ScanUpAndDownAnimView;
import com.talrobex.dorvizo.view.CatchDrawImageView;

public final class LayoutSuperResolutionImageBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView ivBigFrame;

    @NonNull
    public final ImageView ivBigFrameScan;

    @NonNull
    public final CatchDrawImageView ivCenterSuperResolutionImg;

    @NonNull
    public final ScanUpAndDownAnimView srilvLineView;

    private LayoutSuperResolutionImageBinding(@NonNull ConstraintLayout rootView,
        @NonNull ImageView ivBigFrame, @NonNull ImageView ivBigFrameScan,
        @NonNull CatchDrawImageView ivCenterSuperResolutionImg,
        @NonNull ScanUpAndDownAnimView srilvLineView) {
        this.rootView = rootView;
        this.ivBigFrame = ivBigFrame;
        this.ivBigFrameScan = ivBigFrameScan;
        this.ivCenterSuperResolutionImg = ivCenterSuperResolutionImg;
        this.srilvLineView = srilvLineView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutSuperResolutionImageBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.layout_super_resolution_image, parent, false);
        // Requires a non-null parent when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutSuperResolutionImageBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        // Lookup order is ivBigFrame, ivBigFrameScan, ivCenterSuperResolutionImg, srilvLineView.
        // With the first two present and the third missing, id ends as
        // R.id.ivCenterSuperResolutionImg and srilvLineView is never searched.
        missingId: {
            id = R.id.ivBigFrame;
            ImageView ivBigFrame = ViewBindings.findChildViewById(rootView, id);
            if (ivBigFrame == null) {
                break missingId;
            }

            id = R.id.ivBigFrameScan;
            ImageView ivBigFrameScan = ViewBindings.findChildViewById(rootView, id);
            if (ivBigFrameScan == null) {
                break missingId;
            }

            id = R.id.ivCenterSuperResolutionImg;
            // findChildViewById returns a generic type. A view with this id that is not a
            // CatchDrawImageView therefore fails with ClassCastException at this assignment, not
            // through the missing-view path.
            CatchDrawImageView ivCenterSuperResolutionImg = ViewBindings.findChildViewById(rootView, id);
            if (ivCenterSuperResolutionImg == null) {
                break missingId;
            }

            id = R.id.srilvLineView;
            ScanUpAndDownAnimView srilvLineView = ViewBindings.findChildViewById(rootView, id);
            if (srilvLineView == null) {
                break missingId;
            }

            return new LayoutSuperResolutionImageBinding((ConstraintLayout) rootView, ivBigFrame,
                ivBigFrameScan, ivCenterSuperResolutionImg, srilvLineView);
        }
        // Only reached by a break, so id always holds the id of the view that was null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
