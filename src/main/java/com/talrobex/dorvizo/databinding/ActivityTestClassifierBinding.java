/*
 * Binds R.layout.activity_test_classifier to five typed views, from a new inflation or from an
 * existing root. Both inflate overloads lead into bind. bind searches accuracy_text, image_view,
 * inference_result_text, start and time_text in that order, and builds the binding only when all
 * five are found. The object holds those references and the root and changes nothing later.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;

/**
 * Typed references into R.layout.activity_test_classifier: the start button, the accuracy and
 * speed, and one classified image with its labels.
 */
public final class ActivityTestClassifierBinding implements ViewBinding {
  /**
   * Returned by getRoot; its type matches the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accuracyText;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView inferenceResultText;

  @NonNull
  public final Button start;

  @NonNull
  public final TextView timeText;

  /**
   * Private: the only way to construct one is through bind, after all five lookups have returned
   * views.
   */
  private ActivityTestClassifierBinding(@NonNull LinearLayout rootView,
      @NonNull TextView accuracyText, @NonNull ImageView imageView,
      @NonNull TextView inferenceResultText, @NonNull Button start, @NonNull TextView timeText) {
    this.rootView = rootView;
    this.accuracyText = accuracyText;
    this.imageView = imageView;
    this.inferenceResultText = inferenceResultText;
    this.start = start;
    this.timeText = timeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestClassifierBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attaching, so the root gets no LayoutParams from a parent.
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent; the layout is inflated unattached so bind
   * receives its root.
   */
  @NonNull
  public static ActivityTestClassifierBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater. The root is added by hand below, and only when
    // the flag is true.
    View root = inflater.inflate(R.layout.activity_test_classifier, parent, false);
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
  public static ActivityTestClassifierBinding bind(@NonNull View rootView) {
    int id;
    // On a null result, the break skips the return with id still holding the failed lookup, and
    // the lines after the block name it. Example: if image_view is missing, accuracy_text was
    // found, id stays R.id.image_view, and the last three ids are never searched.
    missingId: {
      id = R.id.accuracy_text;
      TextView accuracyText = ViewBindings.findChildViewById(rootView, id);
      if (accuracyText == null) {
        break missingId;
      }

      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.inference_result_text;
      TextView inferenceResultText = ViewBindings.findChildViewById(rootView, id);
      if (inferenceResultText == null) {
        break missingId;
      }

      id = R.id.start;
      Button start = ViewBindings.findChildViewById(rootView, id);
      if (start == null) {
        break missingId;
      }

      id = R.id.time_text;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      return new ActivityTestClassifierBinding((LinearLayout) rootView, accuracyText, imageView,
          inferenceResultText, start, timeText);
    }
    // getResourceName gives the package:id/entry name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
