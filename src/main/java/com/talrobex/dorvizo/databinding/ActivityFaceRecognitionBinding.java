/*
 * Gives typed access to the activity_face_recognition layout: two AiImageLayout views, a result
 * image, a ScanUpAndDownAnimView, a ProcessingProgressView and a progress text. inflate builds the
 * tree and hands its root to bind. bind checks eleven ids in order, including two Guideline views
 * and a Space, and throws with the first missing id's resource name. Only a fully resolved tree
 * yields a binding, and its fields stay fixed to that tree.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.commonui.AiImageLayout;
import com.talrobex.dorvizo.commonui.ProcessingProgressView;
import com.talrobex.dorvizo.commonui.ScanUpAndDownAnimView;

public final class ActivityFaceRecognitionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Both image layouts share the AiImageLayout type; this one comes from R.id.ivImage1 and the
   * next from R.id.ivImage2.
   */
  @NonNull
  public final AiImageLayout image1Layout;

  @NonNull
  public final AiImageLayout image2Layout;

  @NonNull
  public final ImageView resultImage;

  @NonNull
  public final ScanUpAndDownAnimView scanView;

  @NonNull
  public final TextView processProgressText;

  @NonNull
  public final ProcessingProgressView processingProgress;

  /**
   * Private, so every instance comes from bind with all eleven views found.
   */
  private ActivityFaceRecognitionBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline imageBottomLine, @NonNull Guideline imageTopLine,
      @NonNull AiImageLayout image1Layout, @NonNull AiImageLayout image2Layout,
      @NonNull ImageView resultImage, @NonNull Space centerSpace,
      @NonNull ScanUpAndDownAnimView scanView, @NonNull TextView titleText,
      @NonNull TextView seeMoreText, @NonNull TextView processProgressText,
      @NonNull ProcessingProgressView processingProgress) {
    this.rootView = rootView;
    this.image1Layout = image1Layout;
    this.image2Layout = image2Layout;
    this.resultImage = resultImage;
    this.scanView = scanView;
    this.processProgressText = processProgressText;
    this.processingProgress = processingProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFaceRecognitionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFaceRecognitionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate with attachToRoot false returns the layout's own root even when parent is given,
    // which bind needs; the parent only supplies LayoutParams.
    View root = inflater.inflate(R.layout.activity_face_recognition, parent, false);
    // Requires a non-null parent when true, as addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFaceRecognitionBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view is reported by its resource name.
    int id;
    // Breaking out of this block skips the return and reaches the throw, with id set to the lookup
    // that failed.
    missingId: {
      id = R.id.gl_bottom_img_line;
      // Guideline is a View subclass, so it is found by id like any other child, and a missing one
      // fails bind the same way.
      Guideline imageBottomLine = ViewBindings.findChildViewById(rootView, id);
      if (imageBottomLine == null) {
        break missingId;
      }

      id = R.id.gl_top_img_line;
      Guideline imageTopLine = ViewBindings.findChildViewById(rootView, id);
      if (imageTopLine == null) {
        break missingId;
      }

      id = R.id.ivImage1;
      AiImageLayout image1Layout = ViewBindings.findChildViewById(rootView, id);
      if (image1Layout == null) {
        break missingId;
      }

      id = R.id.ivImage2;
      AiImageLayout image2Layout = ViewBindings.findChildViewById(rootView, id);
      if (image2Layout == null) {
        break missingId;
      }

      id = R.id.ivResult;
      ImageView resultImage = ViewBindings.findChildViewById(rootView, id);
      if (resultImage == null) {
        break missingId;
      }

      id = R.id.space_vertical;
      Space centerSpace = ViewBindings.findChildViewById(rootView, id);
      if (centerSpace == null) {
        break missingId;
      }

      id = R.id.suadScanView;
      // Cast to ScanUpAndDownAnimView at assignment; a view with this id but another class throws
      // ClassCastException, not the missing-id exception.
      ScanUpAndDownAnimView scanView = ViewBindings.findChildViewById(rootView, id);
      if (scanView == null) {
        break missingId;
      }

      id = R.id.tv_center_desc;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tv_face_recognition_bottom_desc;
      TextView seeMoreText = ViewBindings.findChildViewById(rootView, id);
      if (seeMoreText == null) {
        break missingId;
      }

      id = R.id.tvProcessProgress;
      TextView processProgressText = ViewBindings.findChildViewById(rootView, id);
      if (processProgressText == null) {
        break missingId;
      }

      id = R.id.viewSuperProgress;
      // Last lookup; once it passes, every id has resolved and no missing-id exception can follow.
      ProcessingProgressView processingProgress = ViewBindings.findChildViewById(rootView, id);
      if (processingProgress == null) {
        break missingId;
      }

      // Needs the layout's root to be a ConstraintLayout, or the cast throws.
      return new ActivityFaceRecognitionBinding((ConstraintLayout) rootView, imageBottomLine,
          imageTopLine, image1Layout, image2Layout, resultImage, centerSpace, scanView, titleText,
          seeMoreText, processProgressText, processingProgress);
    }
    // Example: if gl_bottom_img_line resolves and gl_top_img_line does not, the message ends with
    // a name of the form package:id/gl_top_img_line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
