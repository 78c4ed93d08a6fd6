/*
 * Inflates the item_result_bench_info layout into a binding rooted at a ConstraintLayout. bind
 * checks seven child ids in order and throws naming the first one absent. Five text views, for
 * fps, model name, two parameters and the score, become public fields.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;

public final class ItemResultBenchInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvFps;

  @NonNull
  public final TextView tvModelName;

  @NonNull
  public final TextView tvParam1;

  @NonNull
  public final TextView tvParam2;

  /**
   * Bound from the tvScore id, not the tv_score id used by the rank item binding.
   */
  @NonNull
  public final TextView tvScore;

  /**
   * All seven views arrive non-null from bind. Six of them are TextViews in a row, so a swapped
   * argument here or in bind's call still compiles but binds the wrong text.
   */
  private ItemResultBenchInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivQuestionMark, @NonNull TextView tvFps, @NonNull TextView tvModelName,
      @NonNull TextView tvParam1, @NonNull TextView tvParam2, @NonNull TextView tvScore,
      @NonNull TextView tvScoreTitle) {
    this.rootView = rootView;
    this.tvFps = tvFps;
    this.tvModelName = tvModelName;
    this.tvParam1 = tvParam1;
    this.tvParam2 = tvParam2;
    this.tvScore = tvScore;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Only the three-argument inflate exists, so callers always pass a parent or null and the attach
   * flag.
   */
  @NonNull
  public static ItemResultBenchInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate returns the item's own root because attachToRoot is false. parent must be non-null
    // when attachToParent is true, or addView throws.
    View root = inflater.inflate(R.layout.item_result_bench_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemResultBenchInfoBinding bind(@NonNull View rootView) {
    // The id of the current lookup is kept so a missing view can be named in the error.
    int id;
    missingId: {
      // ivQuestionMark is checked first, so a layout missing both it and tvFps reports
      // ivQuestionMark.
      id = R.id.ivQuestionMark;
      ImageView ivQuestionMark = ViewBindings.findChildViewById(rootView, id);
      if (ivQuestionMark == null) {
        break missingId;
      }

      id = R.id.tvFps;
      TextView tvFps = ViewBindings.findChildViewById(rootView, id);
      if (tvFps == null) {
        break missingId;
      }

      id = R.id.tvModelName;
      TextView tvModelName = ViewBindings.findChildViewById(rootView, id);
      if (tvModelName == null) {
        break missingId;
      }

      id = R.id.tvParam1;
      TextView tvParam1 = ViewBindings.findChildViewById(rootView, id);
      if (tvParam1 == null) {
        break missingId;
      }

      id = R.id.tvParam2;
      TextView tvParam2 = ViewBindings.findChildViewById(rootView, id);
      if (tvParam2 == null) {
        break missingId;
      }

      id = R.id.tvScore;
      TextView tvScore = ViewBindings.findChildViewById(rootView, id);
      if (tvScore == null) {
        break missingId;
      }

      // tvScoreTitle is the last lookup. If only it is absent, the six earlier views are found and
      // the error names tvScoreTitle.
      id = R.id.tvScoreTitle;
      TextView tvScoreTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvScoreTitle == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root; any other root type throws ClassCastException.
      return new ItemResultBenchInfoBinding((ConstraintLayout) rootView, ivQuestionMark, tvFps,
          tvModelName, tvParam1, tvParam2, tvScore, tvScoreTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
