/*
 * Inflates the item_recycle_ai_rank layout and resolves its views into a binding rooted at a
 * ConstraintLayout. inflate passes the built tree to bind, which looks up 42 child ids one after
 * another. It stops at the first one absent and throws with its resource name, so a partly found
 * layout never yields a binding. Of those views, 26 are public fields: a top FrameLayout, a Group,
 * a question-mark image, a progress bar, and text views for name, rank number, scores and the
 * background blur, face, object, reading and super resolution entries.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;

public final class ItemRecycleAiRankBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound from the flTopContent id; it is the only FrameLayout the binding exposes.
   */
  @NonNull
  public final FrameLayout flTopContent;

  /**
   * A ConstraintLayout Group applies its visibility and elevation to every view it references, so
   * setting visibility here changes all of those views together.
   */
  @NonNull
  public final Group groupRankDetails;

  @NonNull
  public final ImageView ivQuestionMark;

  /**
   * Bound from the progress_bar id; the underscore id maps to this camel-case field name.
   */
  @NonNull
  public final ProgressBar progressBar;

  /**
   * Background blur has three text views, numbered 1 to 3, each bound from the id of the same
   * name.
   */
  @NonNull
  public final TextView tvBackgroundBlur1;

  @NonNull
  public final TextView tvBackgroundBlur2;

  @NonNull
  public final TextView tvBackgroundBlur3;

  /**
   * Face recognition has two text views, numbered 1 and 3, each bound from the id of the same
   * name.
   */
  @NonNull
  public final TextView tvFaceRecognition1;

  @NonNull
  public final TextView tvFaceRecognition3;

  /**
   * Bound from the tv_name id.
   */
  @NonNull
  public final TextView tvName;

  /**
   * Object recognition has three text views, numbered 1 to 3.
   */
  @NonNull
  public final TextView tvObjectRecognition1;

  @NonNull
  public final TextView tvObjectRecognition2;

  @NonNull
  public final TextView tvObjectRecognition3;

  /**
   * Bound from the tv_rank_no id.
   */
  @NonNull
  public final TextView tvRankNo;

  /**
   * Reading comprehension has three text views, numbered 1 to 3.
   */
  @NonNull
  public final TextView tvReadingComprehension1;

  @NonNull
  public final TextView tvReadingComprehension2;

  @NonNull
  public final TextView tvReadingComprehension3;

  /**
   * Bound from the tv_score id, which is separate from the ids for tvScore1 to tvScore5 below;
   * renaming one does not affect the others.
   */
  @NonNull
  public final TextView tvScore;

  /**
   * tvScore1 to tvScore5 come from the ids tvScore1 to tvScore5 and are looked up in number order.
   */
  @NonNull
  public final TextView tvScore1;

  @NonNull
  public final TextView tvScore2;

  @NonNull
  public final TextView tvScore3;

  @NonNull
  public final TextView tvScore4;

  @NonNull
  public final TextView tvScore5;

  /**
   * Super resolution has three text views, numbered 1 to 3.
   */
  @NonNull
  public final TextView tvSuperResolution1;

  @NonNull
  public final TextView tvSuperResolution2;

  @NonNull
  public final TextView tvSuperResolution3;

  /**
   * Every parameter arrives non-null from bind. Many share the type TextView, so the argument
   * order here and in bind's final call must match exactly; a swapped pair still compiles but
   * binds the wrong view to a field.
   */
  private ItemRecycleAiRankBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout flTopContent, @NonNull Flow flowBackgroundBlur,
      @NonNull Flow flowObjectRecognition, @NonNull Flow flowReadingComprehension,
      @NonNull Flow flowSuperResolution, @NonNull Guideline glDescEndLine,
      @NonNull Group groupRankDetails, @NonNull ImageView ivQuestionMark,
      @NonNull ConstraintLayout llBackgroundBlur, @NonNull ConstraintLayout llFaceRecognition,
      @NonNull ConstraintLayout llObjectRecognition,
      @NonNull ConstraintLayout llReadingComprehension,
      @NonNull ConstraintLayout llSuperResolution, @NonNull ProgressBar progressBar,
      @NonNull Space spaceLeftLine, @NonNull TextView tvBackgroundBlur1,
      @NonNull TextView tvBackgroundBlur2, @NonNull TextView tvBackgroundBlur3,
      @NonNull TextView tvDescTitle1, @NonNull TextView tvDescTitle2,
      @NonNull TextView tvDescTitle3, @NonNull TextView tvDescTitle4,
      @NonNull TextView tvDescTitle5, @NonNull TextView tvFaceRecognition1,
      @NonNull TextView tvFaceRecognition3, @NonNull TextView tvName,
      @NonNull TextView tvObjectRecognition1, @NonNull TextView tvObjectRecognition2,
      @NonNull TextView tvObjectRecognition3, @NonNull TextView tvRankNo,
      @NonNull TextView tvReadingComprehension1, @NonNull TextView tvReadingComprehension2,
      @NonNull TextView tvReadingComprehension3, @NonNull TextView tvScore,
      @NonNull TextView tvScore1, @NonNull TextView tvScore2, @NonNull TextView tvScore3,
      @NonNull TextView tvScore4, @NonNull TextView tvScore5,
      @NonNull TextView tvSuperResolution1, @NonNull TextView tvSuperResolution2,
      @NonNull TextView tvSuperResolution3) {
    this.rootView = rootView;
    this.flTopContent = flTopContent;
    this.groupRankDetails = groupRankDetails;
    this.ivQuestionMark = ivQuestionMark;
    this.progressBar = progressBar;
    this.tvBackgroundBlur1 = tvBackgroundBlur1;
    this.tvBackgroundBlur2 = tvBackgroundBlur2;
    this.tvBackgroundBlur3 = tvBackgroundBlur3;
    this.tvFaceRecognition1 = tvFaceRecognition1;
    this.tvFaceRecognition3 = tvFaceRecognition3;
    this.tvName = tvName;
    this.tvObjectRecognition1 = tvObjectRecognition1;
    this.tvObjectRecognition2 = tvObjectRecognition2;
    this.tvObjectRecognition3 = tvObjectRecognition3;
    this.tvRankNo = tvRankNo;
    this.tvReadingComprehension1 = tvReadingComprehension1;
    this.tvReadingComprehension2 = tvReadingComprehension2;
    this.tvReadingComprehension3 = tvReadingComprehension3;
    this.tvScore = tvScore;
    this.tvScore1 = tvScore1;
    this.tvScore2 = tvScore2;
    this.tvScore3 = tvScore3;
    this.tvScore4 = tvScore4;
    this.tvScore5 = tvScore5;
    this.tvSuperResolution1 = tvSuperResolution1;
    this.tvSuperResolution2 = tvSuperResolution2;
    this.tvSuperResolution3 = tvSuperResolution3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Only the three-argument inflate exists here, so each caller supplies a parent or null and the
   * attach flag.
   */
  @NonNull
  public static ItemRecycleAiRankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the item's own root, which bind casts to
    // ConstraintLayout; attaching here would make inflate return parent instead. When
    // attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.item_recycle_ai_rank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in a fixed order, and the first absent id stops the search. For example, if
   * tvDescTitle3 is missing, 20 lookups succeed, the 21st fails and the 21 after it are never
   * tried.
   */
  @NonNull
  public static ItemRecycleAiRankBinding bind(@NonNull View rootView) {
    // The id of the current lookup is kept so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.flTopContent;
      FrameLayout flTopContent = ViewBindings.findChildViewById(rootView, id);
      if (flTopContent == null) {
        break missingId;
      }

      // The four Flow helpers are required: bind fails if any of them is absent.
      id = R.id.flowBackgroundBlur;
      Flow flowBackgroundBlur = ViewBindings.findChildViewById(rootView, id);
      if (flowBackgroundBlur == null) {
        break missingId;
      }

      id = R.id.flowObjectRecognition;
      Flow flowObjectRecognition = ViewBindings.findChildViewById(rootView, id);
      if (flowObjectRecognition == null) {
        break missingId;
      }

      id = R.id.flowReadingComprehension;
      Flow flowReadingComprehension = ViewBindings.findChildViewById(rootView, id);
      if (flowReadingComprehension == null) {
        break missingId;
      }

      id = R.id.flowSuperResolution;
      Flow flowSuperResolution = ViewBindings.findChildViewById(rootView, id);
      if (flowSuperResolution == null) {
        break missingId;
      }

      // The guideline id uses underscores, gl_desc_end_line, unlike the camel-case local name.
      id = R.id.gl_desc_end_line;
      Guideline glDescEndLine = ViewBindings.findChildViewById(rootView, id);
      if (glDescEndLine == null) {
        break missingId;
      }

      // Group is a ConstraintLayout helper, but findChildViewById finds it like any child because
      // helpers are views in the tree.
      id = R.id.groupRankDetails;
      Group groupRankDetails = ViewBindings.findChildViewById(rootView, id);
      if (groupRankDetails == null) {
        break missingId;
      }

      id = R.id.ivQuestionMark;
      ImageView ivQuestionMark = ViewBindings.findChildViewById(rootView, id);
      if (ivQuestionMark == null) {
        break missingId;
      }

      // Five ConstraintLayout containers are required here, in the order background blur, face,
      // object, reading, super resolution.
      id = R.id.llBackgroundBlur;
      ConstraintLayout llBackgroundBlur = ViewBindings.findChildViewById(rootView, id);
      if (llBackgroundBlur == null) {
        break missingId;
      }

      id = R.id.llFaceRecognition;
      ConstraintLayout llFaceRecognition = ViewBindings.findChildViewById(rootView, id);
      if (llFaceRecognition == null) {
        break missingId;
      }

      id = R.id.llObjectRecognition;
      ConstraintLayout llObjectRecognition = ViewBindings.findChildViewById(rootView, id);
      if (llObjectRecognition == null) {
        break missingId;
      }

      id = R.id.llReadingComprehension;
      ConstraintLayout llReadingComprehension = ViewBindings.findChildViewById(rootView, id);
      if (llReadingComprehension == null) {
        break missingId;
      }

      id = R.id.llSuperResolution;
      ConstraintLayout llSuperResolution = ViewBindings.findChildViewById(rootView, id);
      if (llSuperResolution == null) {
        break missingId;
      }

      // The id here is progress_bar, so a layout that renames it fails at this step.
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // A Space view is also required; if it is absent, bind throws like any other missing view.
      id = R.id.spaceLeftLine;
      Space spaceLeftLine = ViewBindings.findChildViewById(rootView, id);
      if (spaceLeftLine == null) {
        break missingId;
      }

      id = R.id.tvBackgroundBlur1;
      TextView tvBackgroundBlur1 = ViewBindings.findChildViewById(rootView, id);
      if (tvBackgroundBlur1 == null) {
        break missingId;
      }

      id = R.id.tvBackgroundBlur2;
      TextView tvBackgroundBlur2 = ViewBindings.findChildViewById(rootView, id);
      if (tvBackgroundBlur2 == null) {
        break missingId;
      }

      id = R.id.tvBackgroundBlur3;
      TextView tvBackgroundBlur3 = ViewBindings.findChildViewById(rootView, id);
      if (tvBackgroundBlur3 == null) {
        break missingId;
      }

      // Five description titles, tvDescTitle1 to tvDescTitle5, are required in number order.
      id = R.id.tvDescTitle1;
      TextView tvDescTitle1 = ViewBindings.findChildViewById(rootView, id);
      if (tvDescTitle1 == null) {
        break missingId;
      }

      id = R.id.tvDescTitle2;
      TextView tvDescTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (tvDescTitle2 == null) {
        break missingId;
      }

      id = R.id.tvDescTitle3;
      TextView tvDescTitle3 = ViewBindings.findChildViewById(rootView, id);
      if (tvDescTitle3 == null) {
        break missingId;
      }

      id = R.id.tvDescTitle4;
      TextView tvDescTitle4 = ViewBindings.findChildViewById(rootView, id);
      if (tvDescTitle4 == null) {
        break missingId;
      }

      id = R.id.tvDescTitle5;
      TextView tvDescTitle5 = ViewBindings.findChildViewById(rootView, id);
      if (tvDescTitle5 == null) {
        break missingId;
      }

      // Face recognition is checked for ids 1 and 3, and tv_name follows.
      id = R.id.tvFaceRecognition1;
      TextView tvFaceRecognition1 = ViewBindings.findChildViewById(rootView, id);
      if (tvFaceRecognition1 == null) {
        break missingId;
      }

      id = R.id.tvFaceRecognition3;
      TextView tvFaceRecognition3 = ViewBindings.findChildViewById(rootView, id);
      if (tvFaceRecognition3 == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // Object recognition ids 1 to 3 follow, then tv_rank_no.
      id = R.id.tvObjectRecognition1;
      TextView tvObjectRecognition1 = ViewBindings.findChildViewById(rootView, id);
      if (tvObjectRecognition1 == null) {
        break missingId;
      }

      id = R.id.tvObjectRecognition2;
      TextView tvObjectRecognition2 = ViewBindings.findChildViewById(rootView, id);
      if (tvObjectRecognition2 == null) {
        break missingId;
      }

      id = R.id.tvObjectRecognition3;
      TextView tvObjectRecognition3 = ViewBindings.findChildViewById(rootView, id);
      if (tvObjectRecognition3 == null) {
        break missingId;
      }

      id = R.id.tv_rank_no;
      TextView tvRankNo = ViewBindings.findChildViewById(rootView, id);
      if (tvRankNo == null) {
        break missingId;
      }

      // Reading comprehension 1 to 3 come next, before tv_score.
      id = R.id.tvReadingComprehension1;
      TextView tvReadingComprehension1 = ViewBindings.findChildViewById(rootView, id);
      if (tvReadingComprehension1 == null) {
        break missingId;
      }

      id = R.id.tvReadingComprehension2;
      TextView tvReadingComprehension2 = ViewBindings.findChildViewById(rootView, id);
      if (tvReadingComprehension2 == null) {
        break missingId;
      }

      id = R.id.tvReadingComprehension3;
      TextView tvReadingComprehension3 = ViewBindings.findChildViewById(rootView, id);
      if (tvReadingComprehension3 == null) {
        break missingId;
      }

      // tv_score is checked before tvScore1 to tvScore5, so a layout lacking both tv_score and
      // tvScore1 names tv_score in the error.
      id = R.id.tv_score;
      TextView tvScore = ViewBindings.findChildViewById(rootView, id);
      if (tvScore == null) {
        break missingId;
      }

      id = R.id.tvScore1;
      TextView tvScore1 = ViewBindings.findChildViewById(rootView, id);
      if (tvScore1 == null) {
        break missingId;
      }

      id = R.id.tvScore2;
      TextView tvScore2 = ViewBindings.findChildViewById(rootView, id);
      if (tvScore2 == null) {
        break missingId;
      }

      id = R.id.tvScore3;
      TextView tvScore3 = ViewBindings.findChildViewById(rootView, id);
      if (tvScore3 == null) {
        break missingId;
      }

      id = R.id.tvScore4;
      TextView tvScore4 = ViewBindings.findChildViewById(rootView, id);
      if (tvScore4 == null) {
        break missingId;
      }

      id = R.id.tvScore5;
      TextView tvScore5 = ViewBindings.findChildViewById(rootView, id);
      if (tvScore5 == null) {
        break missingId;
      }

      // Super resolution 1 to 3 are the last three lookups; reaching the return means all 42 views
      // were found.
      id = R.id.tvSuperResolution1;
      TextView tvSuperResolution1 = ViewBindings.findChildViewById(rootView, id);
      if (tvSuperResolution1 == null) {
        break missingId;
      }

      id = R.id.tvSuperResolution2;
      TextView tvSuperResolution2 = ViewBindings.findChildViewById(rootView, id);
      if (tvSuperResolution2 == null) {
        break missingId;
      }

      id = R.id.tvSuperResolution3;
      TextView tvSuperResolution3 = ViewBindings.findChildViewById(rootView, id);
      if (tvSuperResolution3 == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException instead of the missing-view error.
      return new ItemRecycleAiRankBinding((ConstraintLayout) rootView, flTopContent,
          flowBackgroundBlur, flowObjectRecognition, flowReadingComprehension, flowSuperResolution,
          glDescEndLine, groupRankDetails, ivQuestionMark, llBackgroundBlur, llFaceRecognition,
          llObjectRecognition, llReadingComprehension, llSuperResolution, progressBar,
          spaceLeftLine, tvBackgroundBlur1, tvBackgroundBlur2, tvBackgroundBlur3, tvDescTitle1,
          tvDescTitle2, tvDescTitle3, tvDescTitle4, tvDescTitle5, tvFaceRecognition1,
          tvFaceRecognition3, tvName, tvObjectRecognition1, tvObjectRecognition2,
          tvObjectRecognition3, tvRankNo, tvReadingComprehension1, tvReadingComprehension2,
          tvReadingComprehension3, tvScore, tvScore1, tvScore2, tvScore3, tvScore4, tvScore5,
          tvSuperResolution1, tvSuperResolution2, tvSuperResolution3);
    }
    // Reached only through a break. id holds the failed lookup, and getResourceName turns it into
    // package:type/entry form, such as ...:id/tvDescTitle3 in the example above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
