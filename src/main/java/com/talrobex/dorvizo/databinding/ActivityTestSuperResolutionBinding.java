/*
 * Binds R.layout.activity_test_super_resolution to typed fields for its text view, its two image
 * views and its start button. inflate creates the view tree and hands its root to bind. bind looks
 * the ids up in a fixed order and builds the binding only if every lookup finds a view.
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
 * Typed references into R.layout.activity_test_super_resolution: the start button, the mean
 * figures, the source image (orangeImage) and the upscaled result.
 */
public final class ActivityTestSuperResolutionBinding implements ViewBinding {
  /**
   * getRoot returns this root; the cast in bind fixes its type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView inferTimeText;

  @NonNull
  public final ImageView orangeImage;

  @NonNull
  public final ImageView resultImage;

  @NonNull
  public final Button start;

  /**
   * Only bind calls this, once infer_time_text, orange_image, result_image and start have all been
   * found.
   */
  private ActivityTestSuperResolutionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView inferTimeText, @NonNull ImageView orangeImage,
      @NonNull ImageView resultImage, @NonNull Button start) {
    this.rootView = rootView;
    this.inferTimeText = inferTimeText;
    this.orangeImage = orangeImage;
    this.resultImage = resultImage;
    this.start = start;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestSuperResolutionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): no LayoutParams from a parent and no attaching.
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent; the layout is inflated unattached so bind
   * receives its root.
   */
  @NonNull
  public static ActivityTestSuperResolutionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a parent, the inflater sets the root's LayoutParams from it; attaching is left to the
    // addView below.
    View root = inflater.inflate(R.layout.activity_test_super_resolution, parent, false);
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
  public static ActivityTestSuperResolutionBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, so a break leaves id naming the view that was null.
    // Example: if orange_image is missing, the search stops there with id = R.id.orange_image, and
    // result_image and start are not searched.
    missingId: {
      id = R.id.infer_time_text;
      TextView inferTimeText = ViewBindings.findChildViewById(rootView, id);
      if (inferTimeText == null) {
        break missingId;
      }

      id = R.id.orange_image;
      ImageView orangeImage = ViewBindings.findChildViewById(rootView, id);
      if (orangeImage == null) {
        break missingId;
      }

      id = R.id.result_image;
      ImageView resultImage = ViewBindings.findChildViewById(rootView, id);
      if (resultImage == null) {
        break missingId;
      }

      id = R.id.start;
      Button start = ViewBindings.findChildViewById(rootView, id);
      if (start == null) {
        break missingId;
      }

      return new ActivityTestSuperResolutionBinding((LinearLayout) rootView, inferTimeText,
          orangeImage, resultImage, start);
    }
    // Reached only after a break; the resource name goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
