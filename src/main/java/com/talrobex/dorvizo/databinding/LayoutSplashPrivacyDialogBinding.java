/*
 * Exposes a ConstraintLayout as the root of a ViewBinding through getRoot; the class declares no
 * inflate or bind factory and no child-view fields.
 */
package com.talrobex.dorvizo.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class LayoutSplashPrivacyDialogBinding implements ViewBinding {
    @NonNull
    private ConstraintLayout rootView;

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
