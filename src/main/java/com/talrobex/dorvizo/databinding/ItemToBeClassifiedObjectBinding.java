/*
 * Wraps a view tree whose root is a ConstraintLayout and gives typed access to its single
 * AiImageLayout child. inflate builds the tree from the item_to_be_classified_object layout and
 * hands it to bind. bind looks the child up by id and either returns the binding or throws, naming
 * the missing id.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.commonui.AiImageLayout;

public final class ItemToBeClassifiedObjectBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AiImageLayout aiImageObjects;

    private ItemToBeClassifiedObjectBinding(@NonNull ConstraintLayout rootView,
        @NonNull AiImageLayout aiImageObjects) {
        this.rootView = rootView;
        this.aiImageObjects = aiImageObjects;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemToBeClassifiedObjectBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToParent false still lets parent supply layout params.
        // Attaching is done by hand below, so attachToParent true needs a non-null parent or
        // addView throws.
        View root = inflater.inflate(R.layout.item_to_be_classified_object, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemToBeClassifiedObjectBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.aiImageObjects;
            AiImageLayout aiImageObjects = ViewBindings.findChildViewById(rootView, id);
            if (aiImageObjects == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a ConstraintLayout.
            return new ItemToBeClassifiedObjectBinding((ConstraintLayout) rootView, aiImageObjects);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
