/*
 * Gives typed access to the views of the activity_evaluation_result layout, including two
 * RecyclerView lists and a nested title binding. inflate creates the tree and passes its root to
 * bind. bind resolves sixteen ids in a fixed order and stops at the first that is absent, throwing
 * a NullPointerException with its resource name. Only when all of them resolve does the private
 * constructor run, so every public field of a returned binding refers to a view of that one tree.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.view.GradientColorTextView;

public final class ActivityEvaluationResultBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button reBenchButton;

  @NonNull
  public final Button shareButton;

  @NonNull
  public final ConstraintLayout rankLayout;

  /**
   * Declared as plain View, so any view class under R.id.ivQuestion satisfies the lookup.
   */
  @NonNull
  public final View questionIcon;

  @NonNull
  public final RecyclerView benchResultList;

  @NonNull
  public final RecyclerView galleryList;

  /**
   * Nested binding over the view found under R.id.title, built by LayoutCommonTitleBinding.bind
   * during bind.
   */
  @NonNull
  public final LayoutCommonTitleBinding titleBinding;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextView moreThanCount;

  @NonNull
  public final TextView rankText;

  /**
   * Typed as GradientColorTextView, so the view under R.id.tvScore must be that class or a
   * subclass for bind to succeed.
   */
  @NonNull
  public final GradientColorTextView scoreText;

  @NonNull
  public final TextView rankHintText;

  /**
   * Reached only from bind, after every id has resolved.
   */
  private ActivityEvaluationResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button reBenchButton, @NonNull Button shareButton,
      @NonNull ConstraintLayout rankLayout, @NonNull View questionIcon,
      @NonNull LinearLayout titleLayout, @NonNull RecyclerView benchResultList,
      @NonNull RecyclerView galleryList, @NonNull LayoutCommonTitleBinding titleBinding,
      @NonNull TextView deviceName, @NonNull TextView moreThanText,
      @NonNull TextView moreThanCount, @NonNull TextView moreThanOtherDesc,
      @NonNull TextView rankText, @NonNull TextView rankingDesc,
      @NonNull GradientColorTextView scoreText, @NonNull TextView rankHintText) {
    this.rootView = rootView;
    this.reBenchButton = reBenchButton;
    this.shareButton = shareButton;
    this.rankLayout = rankLayout;
    this.questionIcon = questionIcon;
    this.benchResultList = benchResultList;
    this.galleryList = galleryList;
    this.titleBinding = titleBinding;
    this.deviceName = deviceName;
    this.moreThanCount = moreThanCount;
    this.rankText = rankText;
    this.scoreText = scoreText;
    this.rankHintText = rankHintText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEvaluationResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the root's layout_ attributes get no parent LayoutParams
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEvaluationResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate from returning parent, so root is the layout's own root; any
    // attach happens just after.
    View root = inflater.inflate(R.layout.activity_evaluation_result, parent, false);
    // parent may be null only while attachToParent is false; otherwise addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching before binding means a missing id throws with root already a child of parent.
    return bind(root);
  }

  @NonNull
  public static ActivityEvaluationResultBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view is reported by its resource name.
    int id;
    // A break from any check below lands on the throw after this block; falling through to the
    // return requires all sixteen lookups to find their view.
    missingId: {
      id = R.id.btnReBench;
      // The generic result is cast to Button on assignment. A missing view yields null and the
      // break, while a view of another class yields ClassCastException.
      Button reBenchButton = ViewBindings.findChildViewById(rootView, id);
      if (reBenchButton == null) {
        break missingId;
      }

      id = R.id.btnShare;
      Button shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.clRank;
      ConstraintLayout rankLayout = ViewBindings.findChildViewById(rootView, id);
      if (rankLayout == null) {
        break missingId;
      }

      id = R.id.ivQuestion;
      View questionIcon = ViewBindings.findChildViewById(rootView, id);
      if (questionIcon == null) {
        break missingId;
      }

      id = R.id.ll_title;
      LinearLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.rvBenchResult;
      RecyclerView benchResultList = ViewBindings.findChildViewById(rootView, id);
      if (benchResultList == null) {
        break missingId;
      }

      id = R.id.rvGallery;
      RecyclerView galleryList = ViewBindings.findChildViewById(rootView, id);
      if (galleryList == null) {
        break missingId;
      }

      id = R.id.title;
      // Looked up as a plain View, then wrapped at once by the nested bind, so an error there
      // surfaces before tvDeviceName and later ids are checked.
      View title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }
      LayoutCommonTitleBinding binding_title = LayoutCommonTitleBinding.bind(title);

      id = R.id.tvDeviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.tv_more_than;
      TextView moreThanText = ViewBindings.findChildViewById(rootView, id);
      if (moreThanText == null) {
        break missingId;
      }

      id = R.id.tvMoreThanCount;
      TextView moreThanCount = ViewBindings.findChildViewById(rootView, id);
      if (moreThanCount == null) {
        break missingId;
      }

      id = R.id.tv_more_than_other_desc;
      TextView moreThanOtherDesc = ViewBindings.findChildViewById(rootView, id);
      if (moreThanOtherDesc == null) {
        break missingId;
      }

      id = R.id.tvRank;
      TextView rankText = ViewBindings.findChildViewById(rootView, id);
      if (rankText == null) {
        break missingId;
      }

      id = R.id.tvRankingDesc;
      TextView rankingDesc = ViewBindings.findChildViewById(rootView, id);
      if (rankingDesc == null) {
        break missingId;
      }

      id = R.id.tvScore;
      GradientColorTextView scoreText = ViewBindings.findChildViewById(rootView, id);
      if (scoreText == null) {
        break missingId;
      }

      id = R.id.tv_to_rank;
      TextView rankHintText = ViewBindings.findChildViewById(rootView, id);
      if (rankHintText == null) {
        break missingId;
      }

      // Casting rootView requires the layout's root element to be a ConstraintLayout.
      return new ActivityEvaluationResultBinding((ConstraintLayout) rootView, reBenchButton,
          shareButton, rankLayout, questionIcon, titleLayout, benchResultList, galleryList,
          binding_title, deviceName, moreThanText, moreThanCount, moreThanOtherDesc, rankText,
          rankingDesc, scoreText, rankHintText);
    }
    // Example: with btnReBench present but btnShare absent, id holds R.id.btnShare and
    // getResourceName gives a name like package:id/btnShare. The message then reads Missing
    // required view with ID: followed by that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
