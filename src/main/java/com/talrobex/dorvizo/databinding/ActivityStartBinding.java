package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;

/**
 * Typed references into R.layout.activity_start, the rank list screen of StartActivity and
 * LeaderboardActivity. The model ranking button has no field, but bind still demands it.
 */
public final class ActivityStartBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button startEvaluateButton;

  /**
   * The back icon, hidden in the layout; LeaderboardActivity shows it.
   */
  @NonNull
  public final ImageButton ibBack;

  /**
   * The tap area drawn over ibBack.
   */
  @NonNull
  public final ImageView backButton;

  @NonNull
  public final ImageView spinImage;

  @NonNull
  public final LayoutCommonTitleBinding titleLayout;

  @NonNull
  public final LinearLayout extraView;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final RadioButton chipRankingButton;

  @NonNull
  public final RadioGroup rankListGroup;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView deviceText;

  @NonNull
  public final TextView tvDeviceScore;

  /**
   * The text under the loading spinner.
   */
  @NonNull
  public final TextView deviceScoreText;

  /**
   * Parameter order must match the call in bind exactly. Several parameters share a type, so a
   * swap compiles and binds the wrong widget.
   */
  private ActivityStartBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button startEvaluateButton, @NonNull ImageButton ibBack,
      @NonNull ImageView backButton, @NonNull ImageView spinImage,
      @NonNull LayoutCommonTitleBinding titleLayout, @NonNull LinearLayout extraView,
      @NonNull LinearLayout loadingLayout, @NonNull RadioButton chipRankingButton,
      @NonNull RadioButton modelRankingButton, @NonNull RadioGroup rankListGroup,
      @NonNull RecyclerView recyclerView, @NonNull TextView deviceText,
      @NonNull TextView tvDeviceScore, @NonNull TextView deviceScoreText) {
    this.rootView = rootView;
    this.startEvaluateButton = startEvaluateButton;
    this.ibBack = ibBack;
    this.backButton = backButton;
    this.spinImage = spinImage;
    this.titleLayout = titleLayout;
    this.extraView = extraView;
    this.loadingLayout = loadingLayout;
    this.chipRankingButton = chipRankingButton;
    this.rankListGroup = rankListGroup;
    this.recyclerView = recyclerView;
    this.deviceText = deviceText;
    this.tvDeviceScore = tvDeviceScore;
    this.deviceScoreText = deviceScoreText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent is allowed only with attachToParent false; true with null fails in addView.
   */
  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached so the returned view is the layout root itself, which bind needs.
    View root = inflater.inflate(R.layout.activity_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Reports the first absent id in the order below and stops there.
   */
  @NonNull
  public static ActivityStartBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view is reported by its resource name.
    int id;
    missingId: {
      id = R.id.btnStartEvaluate;
      Button startEvaluateButton = ViewBindings.findChildViewById(rootView, id);
      if (startEvaluateButton == null) {
        break missingId;
      }

      id = R.id.ibBack;
      ImageButton ibBack = ViewBindings.findChildViewById(rootView, id);
      if (ibBack == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.ivLoading;
      ImageView spinImage = ViewBindings.findChildViewById(rootView, id);
      if (spinImage == null) {
        break missingId;
      }

      id = R.id.layout_top_view;
      // The title is an included layout bound through its own binding class; the include's id
      // replaces the id of the included root.
      View layoutTopView = ViewBindings.findChildViewById(rootView, id);
      if (layoutTopView == null) {
        break missingId;
      }
      LayoutCommonTitleBinding binding_layoutTopView = LayoutCommonTitleBinding.bind(layoutTopView);

      id = R.id.llExtra;
      LinearLayout extraView = ViewBindings.findChildViewById(rootView, id);
      if (extraView == null) {
        break missingId;
      }

      id = R.id.llLoading;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.rbChipRanking;
      RadioButton chipRankingButton = ViewBindings.findChildViewById(rootView, id);
      if (chipRankingButton == null) {
        break missingId;
      }

      id = R.id.rbModelRanking;
      RadioButton modelRankingButton = ViewBindings.findChildViewById(rootView, id);
      if (modelRankingButton == null) {
        break missingId;
      }

      id = R.id.rgRankList;
      RadioGroup rankListGroup = ViewBindings.findChildViewById(rootView, id);
      if (rankListGroup == null) {
        break missingId;
      }

      id = R.id.rvRank;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tvDevice;
      TextView deviceText = ViewBindings.findChildViewById(rootView, id);
      if (deviceText == null) {
        break missingId;
      }

      id = R.id.tvDeviceScore;
      TextView tvDeviceScore = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceScore == null) {
        break missingId;
      }

      id = R.id.tvLoading;
      TextView deviceScoreText = ViewBindings.findChildViewById(rootView, id);
      if (deviceScoreText == null) {
        break missingId;
      }

      return new ActivityStartBinding((ConstraintLayout) rootView, startEvaluateButton, ibBack,
          backButton, spinImage, binding_layoutTopView, extraView, loadingLayout,
          chipRankingButton, modelRankingButton, rankListGroup, recyclerView, deviceText,
          tvDeviceScore, deviceScoreText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
