/*
 * Gives typed access to the views of the layout_object_recognition_top_item tree: two
 * AiImageLayout children and two TextViews under a ConstraintLayout root. inflate creates the
 * tree, optionally attaches it and passes it to bind. bind looks up five ids in order, including a
 * Space, and stops at the first absent one, throwing with that id's resource name. Only when all
 * five are found does it construct the binding.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.commonui.AiImageLayout;

public final class LayoutObjectRecognitionTopItemBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AiImageLayout aiImageBottom;

    @NonNull
    public final AiImageLayout aiImageTop;

    @NonNull
    public final TextView objectCategory;

    @NonNull
    public final TextView objectCategoryCount;

    private LayoutObjectRecognitionTopItemBinding(@NonNull ConstraintLayout rootView,
        @NonNull AiImageLayout aiImageBottom, @NonNull AiImageLayout aiImageTop,
        @NonNull Space spaceLeftAndTop, @NonNull TextView objectCategory,
        @NonNull TextView objectCategoryCount) {
        this.rootView = rootView;
        this.aiImageBottom = aiImageBottom;
        this.aiImageTop = aiImageTop;
        this.objectCategory = objectCategory;
        this.objectCategoryCount = objectCategoryCount;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutObjectRecognitionTopItemBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is passed only for layout params; the tree is not attached at this point.
        View root = inflater.inflate(R.layout.layout_object_recognition_top_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutObjectRecognitionTopItemBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        // Order matters for error reporting. If both aiImageTop and tvObjectCategory were missing,
        // the exception names aiImageTop, because the block is left at the first null.
        missingId: {
            id = R.id.aiImageBottom;
            AiImageLayout aiImageBottom = ViewBindings.findChildViewById(rootView, id);
            if (aiImageBottom == null) {
                break missingId;
            }

            id = R.id.aiImageTop;
            AiImageLayout aiImageTop = ViewBindings.findChildViewById(rootView, id);
            if (aiImageTop == null) {
                break missingId;
            }

            // The Space has no public field, yet bind still fails when space_left_and_top is
            // missing from the tree.
            id = R.id.space_left_and_top;
            Space spaceLeftAndTop = ViewBindings.findChildViewById(rootView, id);
            if (spaceLeftAndTop == null) {
                break missingId;
            }

            id = R.id.tvObjectCategory;
            TextView objectCategory = ViewBindings.findChildViewById(rootView, id);
            if (objectCategory == null) {
                break missingId;
            }

            // This last check guards the count TextView; after it every local is non-null,
            // matching the @NonNull constructor parameters.
            id = R.id.tvObjectCategoryCount;
            TextView objectCategoryCount = ViewBindings.findChildViewById(rootView, id);
            if (objectCategoryCount == null) {
                break missingId;
            }

            // A root that is not a ConstraintLayout throws ClassCastException instead of the
            // missing-view error.
            return new LayoutObjectRecognitionTopItemBinding((ConstraintLayout) rootView, aiImageBottom,
                aiImageTop, spaceLeftAndTop, objectCategory, objectCategoryCount);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
