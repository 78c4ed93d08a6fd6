/*
 * Binds the privacy screen's layout: two answer buttons, a content text and a ViewStub for further
 * content. Either inflate overload inflates the layout and hands the view to bind. bind looks up
 * five children by id and throws a NullPointerException naming the first one it cannot find. The
 * root must be a ConstraintLayout.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;

public final class ActivityPrivacyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout root;

  @NonNull
  public final Button privacyNoButton;

  @NonNull
  public final Button privacyYesButton;

  @NonNull
  public final TextView privacyContentText;

  @NonNull
  public final ViewStub privacyContentStub;

  /**
   * rootLayout and titleText must be found for binding to succeed, but they are not kept in
   * fields. Their absence still makes bind fail.
   */
  private ActivityPrivacyBinding(@NonNull ConstraintLayout root, @NonNull Button privacyNoButton,
      @NonNull Button privacyYesButton, @NonNull ConstraintLayout rootLayout,
      @NonNull TextView titleText, @NonNull TextView privacyContentText,
      @NonNull ViewStub privacyContentStub) {
    this.root = root;
    this.privacyNoButton = privacyNoButton;
    this.privacyYesButton = privacyYesButton;
    this.privacyContentText = privacyContentText;
    this.privacyContentStub = privacyContentStub;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching and added to the parent by hand when asked. A null
    // parent with attachToParent true throws.
    View root = inflater.inflate(R.layout.activity_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrivacyBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the first missing view.
    int id;
    // id is set before each lookup, so after a break it names the view that was missing.
    missingId: {
      id = R.id.btnPrivacyNo;
      Button privacyNoButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyNoButton == null) {
        break missingId;
      }

      id = R.id.btnPrivacyYes;
      Button privacyYesButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyYesButton == null) {
        break missingId;
      }

      // The root is cast only after both buttons are found. A missing button is therefore reported
      // before a wrong root type would raise ClassCastException.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tvPrivacyContent;
      TextView privacyContentText = ViewBindings.findChildViewById(rootView, id);
      if (privacyContentText == null) {
        break missingId;
      }

      id = R.id.vsPrivacyStub;
      // A ViewStub removes itself from the hierarchy once it is inflated. Binding a view whose
      // stub was already inflated therefore fails here.
      ViewStub privacyContentStub = ViewBindings.findChildViewById(rootView, id);
      if (privacyContentStub == null) {
        break missingId;
      }

      return new ActivityPrivacyBinding((ConstraintLayout) rootView, privacyNoButton,
          privacyYesButton, rootLayout, titleText, privacyContentText, privacyContentStub);
    }
    // Builds the message from the full resource name of the failing id, in the form
    // package:id/name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
