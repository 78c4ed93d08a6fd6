/*
 * Inflates the dialog_req_permission layout into a binding rooted at a ConstraintLayout. inflate
 * builds the view tree and passes it to bind, which checks four child ids in a fixed order and
 * throws on the first one absent, naming it. The delegating button and close icon become public
 * fields.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;

public final class DialogReqPermissionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnGoDelegating;

  @NonNull
  public final ImageView ivClose;

  /**
   * Private, so every instance comes from bind after all four lookups have returned non-null
   * views.
   */
  private DialogReqPermissionBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnGoDelegating, @NonNull ImageView ivCenterImg, @NonNull ImageView ivClose,
      @NonNull TextView tvCenterTips) {
    this.rootView = rootView;
    this.btnGoDelegating = btnGoDelegating;
    this.ivClose = ivClose;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReqPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReqPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout root instead of parent, and bind needs
    // that root. Attaching is done by addView, so parent must be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.dialog_req_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReqPermissionBinding bind(@NonNull View rootView) {
    // The id of the current lookup is kept so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.btnGoDelegating;
      Button btnGoDelegating = ViewBindings.findChildViewById(rootView, id);
      if (btnGoDelegating == null) {
        break missingId;
      }

      id = R.id.ivCenterImg;
      ImageView ivCenterImg = ViewBindings.findChildViewById(rootView, id);
      if (ivCenterImg == null) {
        break missingId;
      }

      id = R.id.ivClose;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.tvCenterTips;
      TextView tvCenterTips = ViewBindings.findChildViewById(rootView, id);
      if (tvCenterTips == null) {
        break missingId;
      }

      return new DialogReqPermissionBinding((ConstraintLayout) rootView, btnGoDelegating,
          ivCenterImg, ivClose, tvCenterTips);
    }
    // Reached only by a break, with id still set to the failed lookup. If ivClose is absent, the
    // message names its id in package:id/ivClose form and tvCenterTips is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
