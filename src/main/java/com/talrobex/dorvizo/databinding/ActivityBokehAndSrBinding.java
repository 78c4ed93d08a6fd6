/*
 * View binding for the activity_bokeh_and_sr layout, built either by inflate, which creates the
 * tree and passes it on, or by bind on an existing tree. bind searches for thirteen required
 * children one after another and stops at the first absent one with a NullPointerException
 * carrying that view's resource name. The root and ten children are exposed as fields, including
 * four image layouts and a progress view; the two guidelines and the vertical space are checked
 * but not kept.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.commonui.ProcessingProgressView;
import com.talrobex.dorvizo.commonui.SuperResolutionImageLayout;

public final class ActivityBokehAndSrBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout animGroup;

  @NonNull
  public final SuperResolutionImageLayout image1;

  @NonNull
  public final SuperResolutionImageLayout image2;

  @NonNull
  public final SuperResolutionImageLayout image3;

  @NonNull
  public final SuperResolutionImageLayout image4;

  @NonNull
  public final Space scanView;

  @NonNull
  public final TextView modelName;

  @NonNull
  public final TextView progress;

  @NonNull
  public final TextView total;

  @NonNull
  public final ProcessingProgressView superProgress;

  /**
   * The two Guideline views and spaceVertical arrive here only because bind required them; they
   * are dropped, so callers cannot reach them through the binding.
   */
  private ActivityBokehAndSrBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout animGroup, @NonNull Guideline glBottomImgLine,
      @NonNull Guideline glTopImgLine, @NonNull SuperResolutionImageLayout ivImage1,
      @NonNull SuperResolutionImageLayout ivImage2, @NonNull SuperResolutionImageLayout ivImage3,
      @NonNull SuperResolutionImageLayout ivImage4, @NonNull Space scanView,
      @NonNull Space spaceVertical, @NonNull TextView tvModelName, @NonNull TextView tvProgress,
      @NonNull TextView tvTotal, @NonNull ProcessingProgressView viewSuperProgress) {
    this.rootView = rootView;
    this.animGroup = animGroup;
    this.image1 = ivImage1;
    this.image2 = ivImage2;
    this.image3 = ivImage3;
    this.image4 = ivImage4;
    this.scanView = scanView;
    this.modelName = tvModelName;
    this.progress = tvProgress;
    this.total = tvTotal;
    this.superProgress = viewSuperProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBokehAndSrBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBokehAndSrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false here; when attachToParent is set the view is added with addView
    // afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_bokeh_and_sr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBokehAndSrBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labeled block replaces a chain of nested ifs: any missing view jumps straight past the
    // return to the error lines, with id still set to that view's id.
    missingId: {
      id = R.id.animGroup;
      ConstraintLayout animGroup = ViewBindings.findChildViewById(rootView, id);
      if (animGroup == null) {
        break missingId;
      }

      // Guidelines count as required views too, so a layout without them fails binding even though
      // no field refers to them.
      id = R.id.gl_bottom_img_line;
      Guideline glBottomImgLine = ViewBindings.findChildViewById(rootView, id);
      if (glBottomImgLine == null) {
        break missingId;
      }

      id = R.id.gl_top_img_line;
      Guideline glTopImgLine = ViewBindings.findChildViewById(rootView, id);
      if (glTopImgLine == null) {
        break missingId;
      }

      id = R.id.ivImage1;
      SuperResolutionImageLayout ivImage1 = ViewBindings.findChildViewById(rootView, id);
      if (ivImage1 == null) {
        break missingId;
      }

      id = R.id.ivImage2;
      SuperResolutionImageLayout ivImage2 = ViewBindings.findChildViewById(rootView, id);
      if (ivImage2 == null) {
        break missingId;
      }

      id = R.id.ivImage3;
      SuperResolutionImageLayout ivImage3 = ViewBindings.findChildViewById(rootView, id);
      if (ivImage3 == null) {
        break missingId;
      }

      id = R.id.ivImage4;
      SuperResolutionImageLayout ivImage4 = ViewBindings.findChildViewById(rootView, id);
      if (ivImage4 == null) {
        break missingId;
      }

      id = R.id.scanView;
      Space scanView = ViewBindings.findChildViewById(rootView, id);
      if (scanView == null) {
        break missingId;
      }

      id = R.id.space_vertical;
      Space spaceVertical = ViewBindings.findChildViewById(rootView, id);
      if (spaceVertical == null) {
        break missingId;
      }

      id = R.id.tvModelName;
      TextView tvModelName = ViewBindings.findChildViewById(rootView, id);
      if (tvModelName == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tvTotal;
      TextView tvTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvTotal == null) {
        break missingId;
      }

      id = R.id.viewSuperProgress;
      ProcessingProgressView viewSuperProgress = ViewBindings.findChildViewById(rootView, id);
      if (viewSuperProgress == null) {
        break missingId;
      }

      // Casting the root assumes the layout's top element is a ConstraintLayout.
      return new ActivityBokehAndSrBinding((ConstraintLayout) rootView, animGroup, glBottomImgLine,
          glTopImgLine, ivImage1, ivImage2, ivImage3, ivImage4, scanView, spaceVertical, tvModelName,
          tvProgress, tvTotal, viewSuperProgress);
    }
    // The message uses the resource name rather than the number, for example one ending in
    // id/viewSuperProgress when the progress view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
