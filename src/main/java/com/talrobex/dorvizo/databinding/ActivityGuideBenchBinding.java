/*
 * Gives typed access to the activity_guide_bench layout, whose three text views are the binding's
 * public fields. inflate builds the tree and passes its root to bind. bind checks six ids in order
 * (a Guideline, an ImageView, a Space and the three texts) and throws on the first missing one
 * with its resource name.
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

public final class ActivityGuideBenchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView guideDescText;

  @NonNull
  public final TextView guideProcessText;

  @NonNull
  public final TextView guideTitleText;

  /**
   * Private; only bind calls it, after all six lookups succeed.
   */
  private ActivityGuideBenchBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline beginTopLine, @NonNull ImageView guideBenchBg, @NonNull Space centerSpace,
      @NonNull TextView guideDescText, @NonNull TextView guideProcessText,
      @NonNull TextView guideTitleText) {
    this.rootView = rootView;
    this.guideDescText = guideDescText;
    this.guideProcessText = guideProcessText;
    this.guideTitleText = guideTitleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGuideBenchBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGuideBenchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the layout's own root; parent, if given, only
    // shapes its LayoutParams.
    View root = inflater.inflate(R.layout.activity_guide_bench, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGuideBenchBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view is reported by its resource name.
    int id;
    // Any failed check jumps past the return to the throw, with id holding the failing lookup.
    missingId: {
      id = R.id.gl_top_line;
      Guideline beginTopLine = ViewBindings.findChildViewById(rootView, id);
      if (beginTopLine == null) {
        break missingId;
      }

      id = R.id.iv_guide_bench_bg;
      ImageView guideBenchBg = ViewBindings.findChildViewById(rootView, id);
      if (guideBenchBg == null) {
        break missingId;
      }

      id = R.id.space_title;
      Space centerSpace = ViewBindings.findChildViewById(rootView, id);
      if (centerSpace == null) {
        break missingId;
      }

      id = R.id.tvGuideDes;
      TextView guideDescText = ViewBindings.findChildViewById(rootView, id);
      if (guideDescText == null) {
        break missingId;
      }

      id = R.id.tvGuideProcess;
      TextView guideProcessText = ViewBindings.findChildViewById(rootView, id);
      if (guideProcessText == null) {
        break missingId;
      }

      id = R.id.tvGuideTitle;
      TextView guideTitleText = ViewBindings.findChildViewById(rootView, id);
      if (guideTitleText == null) {
        break missingId;
      }

      // Requires a ConstraintLayout root; any other root type throws ClassCastException here.
      return new ActivityGuideBenchBinding((ConstraintLayout) rootView, beginTopLine, guideBenchBg,
          centerSpace, guideDescText, guideProcessText, guideTitleText);
    }
    // Example: with gl_top_line and iv_guide_bench_bg present but space_title absent, the message
    // names the resource as package:id/space_title, and the three text ids are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
