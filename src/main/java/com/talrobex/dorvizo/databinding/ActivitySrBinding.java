/*
 * Holds a single ConstraintLayout field and returns it from getRoot, as the ViewBinding interface
 * requires.
 */
package com.talrobex.dorvizo.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivitySrBinding implements ViewBinding {
  @NonNull
  private ConstraintLayout root;

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }
}
