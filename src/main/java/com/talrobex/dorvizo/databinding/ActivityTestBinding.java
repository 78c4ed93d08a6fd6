/*
 * Gives typed access to the five buttons of R.layout.activity_test, either by inflating the layout
 * or by binding a root that is already inflated. Both inflate overloads end in bind. bind checks
 * the ids in a fixed order and builds an instance only when all five buttons are found. Nothing
 * else is stored or changed afterwards.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;

/**
 * Typed references into R.layout.activity_test: one button per engine test screen. The button
 * calling readMyPic from the layout has no id and is not bound.
 */
public final class ActivityTestBinding implements ViewBinding {
  /**
   * The root handed to bind, returned unchanged by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button classifierButton;

  @NonNull
  public final Button deeplableButton;

  @NonNull
  public final Button facenetButton;

  @NonNull
  public final Button mobileBertButton;

  @NonNull
  public final Button superResolutionButton;

  /**
   * Private, so a binding exists only through bind and never with a null button.
   */
  private ActivityTestBinding(@NonNull LinearLayout rootView, @NonNull Button classifierButton,
      @NonNull Button deeplableButton, @NonNull Button facenetButton,
      @NonNull Button mobileBertButton, @NonNull Button superResolutionButton) {
    this.rootView = rootView;
    this.classifierButton = classifierButton;
    this.deeplableButton = deeplableButton;
    this.facenetButton = facenetButton;
    this.mobileBertButton = mobileBertButton;
    this.superResolutionButton = superResolutionButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root gets no LayoutParams from a parent and is not attached to anything.
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent; the layout is inflated unattached so bind
   * receives its root.
   */
  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for the LayoutParams it generates. Attaching happens below with
    // addView, which puts the root after the parent's existing children.
    View root = inflater.inflate(R.layout.activity_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws naming the first missing id. A root other than LinearLayout fails at the cast after
   * all lookups.
   */
  @NonNull
  public static ActivityTestBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block leaves id at the last lookup tried, so on a null break it holds the first
    // missing id, which the code after the block uses. Example: if classifier_button and
    // deeplable_button are present but facenet_button is absent, the break leaves id =
    // R.id.facenet_button and the last two buttons are never searched.
    missingId: {
      id = R.id.classifier_button;
      Button classifierButton = ViewBindings.findChildViewById(rootView, id);
      if (classifierButton == null) {
        break missingId;
      }

      id = R.id.deeplable_button;
      Button deeplableButton = ViewBindings.findChildViewById(rootView, id);
      if (deeplableButton == null) {
        break missingId;
      }

      id = R.id.facenet_button;
      Button facenetButton = ViewBindings.findChildViewById(rootView, id);
      if (facenetButton == null) {
        break missingId;
      }

      id = R.id.mobile_bert_button;
      Button mobileBertButton = ViewBindings.findChildViewById(rootView, id);
      if (mobileBertButton == null) {
        break missingId;
      }

      id = R.id.super_resolution_button;
      Button superResolutionButton = ViewBindings.findChildViewById(rootView, id);
      if (superResolutionButton == null) {
        break missingId;
      }

      return new ActivityTestBinding((LinearLayout) rootView, classifierButton, deeplableButton,
          facenetButton, mobileBertButton, superResolutionButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
