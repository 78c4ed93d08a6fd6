/*
 * Exposes a ConstraintLayout as the ViewBinding root; it holds no child view fields and has no
 * inflate or bind factory.
 */
package com.talrobex.dorvizo.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ItemResultGalleryBinding implements ViewBinding {
  @NonNull
  private ConstraintLayout rootView;

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
