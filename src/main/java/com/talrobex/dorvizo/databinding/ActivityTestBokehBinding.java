/*
 * Binds R.layout.activity_test_bokeh to four typed views: an image, two text views and the
 * segmentation button. inflate builds the view tree and passes its root to bind. bind searches
 * result_image, result_text, segmentation and time_text in that order and stops at the first one
 * it does not find.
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
 * Typed references into R.layout.activity_test_bokeh: the start button (segmentation), the mean
 * figures, one result's figures and its picture.
 */
public final class ActivityTestBokehBinding implements ViewBinding {
  /**
   * Kept as LinearLayout because bind casts the root to that type; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView resultImage;

  @NonNull
  public final TextView resultText;

  @NonNull
  public final Button segmentation;

  @NonNull
  public final TextView timeText;

  /**
   * Called only from bind, so every field is non-null once the object exists.
   */
  private ActivityTestBokehBinding(@NonNull LinearLayout rootView, @NonNull ImageView resultImage,
      @NonNull TextView resultText, @NonNull Button segmentation, @NonNull TextView timeText) {
    this.rootView = rootView;
    this.resultImage = resultImage;
    this.resultText = resultText;
    this.segmentation = segmentation;
    this.timeText = timeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestBokehBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent; the layout is inflated unattached so bind
   * receives its root.
   */
  @NonNull
  public static ActivityTestBokehBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it supplies LayoutParams for the root even though attaching is left
    // to the addView below. A null parent means no LayoutParams are built.
    View root = inflater.inflate(R.layout.activity_test_bokeh, parent, false);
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
  public static ActivityTestBokehBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves id naming the lookup that returned null. Example: if result_image and
    // result_text are found but segmentation is missing, id is R.id.segmentation, time_text is
    // never searched, and the message names segmentation.
    missingId: {
      id = R.id.result_image;
      ImageView resultImage = ViewBindings.findChildViewById(rootView, id);
      if (resultImage == null) {
        break missingId;
      }

      id = R.id.result_text;
      TextView resultText = ViewBindings.findChildViewById(rootView, id);
      if (resultText == null) {
        break missingId;
      }

      id = R.id.segmentation;
      Button segmentation = ViewBindings.findChildViewById(rootView, id);
      if (segmentation == null) {
        break missingId;
      }

      id = R.id.time_text;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      return new ActivityTestBokehBinding((LinearLayout) rootView, resultImage, resultText,
          segmentation, timeText);
    }
    // Resolved only on failure, so a successful bind never touches the Resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
