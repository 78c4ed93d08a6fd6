/*
 * Gives typed access to the views of the activity_checking layout. Either inflate overload builds
 * the tree from that layout and hands its root to bind. bind looks up each required child by id in
 * a fixed order and returns a binding only if every lookup succeeds. The first id that cannot be
 * found stops the search and is reported through a NullPointerException naming that resource. A
 * built binding keeps only final view references, so it belongs to that one inflated tree, whose
 * root getRoot returns.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.commonui.DownloadProcessView;

public final class ActivityCheckingBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, the single accessor the ViewBinding interface
   * requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button bench;

  @NonNull
  public final TextView device;

  @NonNull
  public final DownloadProcessView downloadProcessView;

  @NonNull
  public final ImageView brightMiddleOval;

  @NonNull
  public final ImageView centerInner1;

  @NonNull
  public final ImageView centerInner2;

  @NonNull
  public final ImageView centerInner3;

  /**
   * Not the view itself but a nested binding, made by LayoutCommonTitleBinding.bind from the view
   * found under R.id.layout_top_view.
   */
  @NonNull
  public final LayoutCommonTitleBinding topTitle;

  @NonNull
  public final TextView downloadDescText;

  @NonNull
  public final TextView processProgressText;

  private ActivityCheckingBinding(@NonNull ConstraintLayout rootView, @NonNull Button bench,
      @NonNull TextView device, @NonNull DownloadProcessView downloadProcessView,
      @NonNull ImageView brightMiddleOval, @NonNull ImageView centerInner1,
      @NonNull ImageView centerInner2, @NonNull ImageView centerInner3,
      @NonNull ImageView centerOuter, @NonNull LayoutCommonTitleBinding topTitle,
      @NonNull LinearLayout topTitleSection, @NonNull Space centerInnerOffSetSpace,
      @NonNull TextView textDesc, @NonNull TextView downloadDescText,
      @NonNull TextView downloadingProgressText,
      @NonNull TextView prepareResourceDescriptionText, @NonNull TextView processProgressText) {
    this.rootView = rootView;
    this.bench = bench;
    this.device = device;
    this.downloadProcessView = downloadProcessView;
    this.brightMiddleOval = brightMiddleOval;
    this.centerInner1 = centerInner1;
    this.centerInner2 = centerInner2;
    this.centerInner3 = centerInner3;
    this.topTitle = topTitle;
    this.downloadDescText = downloadDescText;
    this.processProgressText = processProgressText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCheckingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes have no container to produce
    // LayoutParams from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCheckingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so inflate returns the layout's own root rather than
    // parent; attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_checking, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the add, so a missing id throws with root already placed in parent.
    return bind(root);
  }

  @NonNull
  public static ActivityCheckingBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view is reported by its resource name.
    int id;
    // Every failed lookup breaks out of this block to the throw below, with id still holding the
    // failed id; reaching the return means all sixteen lookups succeeded.
    missingId: {
      id = R.id.bench;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and returns null when nothing matches. Its result is cast to Button at the
      // assignment, so a view with this id but another class throws ClassCastException instead.
      Button bench = ViewBindings.findChildViewById(rootView, id);
      if (bench == null) {
        break missingId;
      }

      id = R.id.device;
      TextView device = ViewBindings.findChildViewById(rootView, id);
      if (device == null) {
        break missingId;
      }

      id = R.id.downloadProcessView;
      DownloadProcessView downloadProcessView = ViewBindings.findChildViewById(rootView, id);
      if (downloadProcessView == null) {
        break missingId;
      }

      id = R.id.ivBrightMiddleOval;
      ImageView brightMiddleOval = ViewBindings.findChildViewById(rootView, id);
      if (brightMiddleOval == null) {
        break missingId;
      }

      id = R.id.ivCenterInner1;
      ImageView centerInner1 = ViewBindings.findChildViewById(rootView, id);
      if (centerInner1 == null) {
        break missingId;
      }

      id = R.id.ivCenterInner2;
      ImageView centerInner2 = ViewBindings.findChildViewById(rootView, id);
      if (centerInner2 == null) {
        break missingId;
      }

      id = R.id.ivCenterInner3;
      ImageView centerInner3 = ViewBindings.findChildViewById(rootView, id);
      if (centerInner3 == null) {
        break missingId;
      }

      id = R.id.iv_center_outer;
      ImageView centerOuter = ViewBindings.findChildViewById(rootView, id);
      if (centerOuter == null) {
        break missingId;
      }

      id = R.id.layout_top_view;
      // Taken as a plain View because only the nested bind uses it; that bind runs at once, so
      // anything it throws escapes before the later ids are checked.
      View topTitle = ViewBindings.findChildViewById(rootView, id);
      if (topTitle == null) {
        break missingId;
      }
      LayoutCommonTitleBinding binding_topTitle = LayoutCommonTitleBinding.bind(topTitle);

      id = R.id.ll_top_title;
      LinearLayout topTitleSection = ViewBindings.findChildViewById(rootView, id);
      if (topTitleSection == null) {
        break missingId;
      }

      id = R.id.space_center_inner;
      Space centerInnerOffSetSpace = ViewBindings.findChildViewById(rootView, id);
      if (centerInnerOffSetSpace == null) {
        break missingId;
      }

      id = R.id.tvDesc;
      TextView textDesc = ViewBindings.findChildViewById(rootView, id);
      if (textDesc == null) {
        break missingId;
      }

      id = R.id.tvDownloadDesc;
      TextView downloadDescText = ViewBindings.findChildViewById(rootView, id);
      if (downloadDescText == null) {
        break missingId;
      }

      id = R.id.tvDownloadProcess;
      TextView downloadingProgressText = ViewBindings.findChildViewById(rootView, id);
      if (downloadingProgressText == null) {
        break missingId;
      }

      id = R.id.tvPrepareResourceDescription;
      TextView prepareResourceDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (prepareResourceDescriptionText == null) {
        break missingId;
      }

      id = R.id.tvProcess;
      TextView processProgressText = ViewBindings.findChildViewById(rootView, id);
      if (processProgressText == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a ConstraintLayout; any other root fails here,
      // after all lookups pass.
      return new ActivityCheckingBinding((ConstraintLayout) rootView, bench, device,
          downloadProcessView, brightMiddleOval, centerInner1, centerInner2, centerInner3,
          centerOuter, binding_topTitle, topTitleSection, centerInnerOffSetSpace, textDesc,
          downloadDescText, downloadingProgressText, prepareResourceDescriptionText,
          processProgressText);
    }
    // Example: if bench and device resolve but downloadProcessView does not, id still holds
    // R.id.downloadProcessView. getResourceName then gives a name of the form
    // package:id/downloadProcessView, so only that first missing view appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
