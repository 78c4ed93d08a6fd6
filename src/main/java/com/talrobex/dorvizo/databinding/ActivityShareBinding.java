/*
 * Binds the share screen's layout, which shows a total score, five per-test score texts, a
 * ranking, a phone name, a share button and a cancel text. The inflate overloads load the layout
 * and hand it to bind. bind resolves seventeen children by id in a fixed order and builds the
 * binding only when every one is found. Otherwise it throws a NullPointerException naming the
 * first missing id. Twelve of these children are exposed as fields. The root must be a
 * ConstraintLayout, and two of the children must be GradientColorTextView instances.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.view.GradientColorTextView;

public final class ActivityShareBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout root;

  @NonNull
  public final Button shareButton;

  @NonNull
  public final ConstraintLayout centerContentLayout;

  @NonNull
  public final TextView backgroundBlurScoreText;

  @NonNull
  public final TextView cancelText;

  @NonNull
  public final TextView faceRecognitionScoreText;

  @NonNull
  public final TextView myPhoneNameText;

  /**
   * The score text is typed as the app's GradientColorTextView, so the view at this id must be
   * that class or a subclass for bind to succeed.
   */
  @NonNull
  public final GradientColorTextView myScoreText;

  @NonNull
  public final TextView objectRecognitionScoreText;

  @NonNull
  public final TextView rankingText;

  @NonNull
  public final TextView readingComprehensionScoreText;

  @NonNull
  public final TextView shareRankingDescText;

  @NonNull
  public final TextView superResolutionScoreText;

  /**
   * Five arguments are required but not stored: the logo, the background image, the QR code image,
   * the left margin space and the scan description. A missing one still stops binding, yet the
   * binding exposes none of them.
   */
  private ActivityShareBinding(@NonNull ConstraintLayout root, @NonNull Button shareButton,
      @NonNull ConstraintLayout centerContentLayout, @NonNull GradientColorTextView logoText,
      @NonNull ImageView shareBackgroundImage, @NonNull ImageView qrCodeImage,
      @NonNull Space leftMarginSpace, @NonNull TextView backgroundBlurScoreText,
      @NonNull TextView cancelText, @NonNull TextView faceRecognitionScoreText,
      @NonNull TextView myPhoneNameText, @NonNull GradientColorTextView myScoreText,
      @NonNull TextView objectRecognitionScoreText, @NonNull TextView rankingText,
      @NonNull TextView readingComprehensionScoreText, @NonNull TextView scanDescText,
      @NonNull TextView shareRankingDescText, @NonNull TextView superResolutionScoreText) {
    this.root = root;
    this.shareButton = shareButton;
    this.centerContentLayout = centerContentLayout;
    this.backgroundBlurScoreText = backgroundBlurScoreText;
    this.cancelText = cancelText;
    this.faceRecognitionScoreText = faceRecognitionScoreText;
    this.myPhoneNameText = myPhoneNameText;
    this.myScoreText = myScoreText;
    this.objectRecognitionScoreText = objectRecognitionScoreText;
    this.rankingText = rankingText;
    this.readingComprehensionScoreText = readingComprehensionScoreText;
    this.shareRankingDescText = shareRankingDescText;
    this.superResolutionScoreText = superResolutionScoreText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so the parent supplies layout params only. It is added manually
    // afterwards, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the first missing view.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path. id is assigned
    // before each search, so it always names the view that was not found.
    missingId: {
      id = R.id.btnShare;
      Button shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.clCenterContent;
      // The centre content is a nested ConstraintLayout found by id, separate from the root.
      ConstraintLayout centerContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (centerContentLayout == null) {
        break missingId;
      }

      id = R.id.iv_logo;
      // The id name suggests an image, but the view is bound as a GradientColorTextView. The
      // layout must declare that class here, or the implicit cast throws ClassCastException.
      GradientColorTextView logoText = ViewBindings.findChildViewById(rootView, id);
      if (logoText == null) {
        break missingId;
      }

      id = R.id.iv_share_bg;
      ImageView shareBackgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (shareBackgroundImage == null) {
        break missingId;
      }

      id = R.id.iv_share_qr_code;
      ImageView qrCodeImage = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeImage == null) {
        break missingId;
      }

      id = R.id.space_left_margin;
      // A Space that is required by bind but not exposed as a field.
      Space leftMarginSpace = ViewBindings.findChildViewById(rootView, id);
      if (leftMarginSpace == null) {
        break missingId;
      }

      id = R.id.tvBackgroundBlurScore;
      TextView backgroundBlurScoreText = ViewBindings.findChildViewById(rootView, id);
      if (backgroundBlurScoreText == null) {
        break missingId;
      }

      id = R.id.tvCancel;
      TextView cancelText = ViewBindings.findChildViewById(rootView, id);
      if (cancelText == null) {
        break missingId;
      }

      id = R.id.tvFaceRecognitionScore;
      TextView faceRecognitionScoreText = ViewBindings.findChildViewById(rootView, id);
      if (faceRecognitionScoreText == null) {
        break missingId;
      }

      id = R.id.tvMyPhoneName;
      TextView myPhoneNameText = ViewBindings.findChildViewById(rootView, id);
      if (myPhoneNameText == null) {
        break missingId;
      }

      id = R.id.tvMyScore;
      GradientColorTextView myScoreText = ViewBindings.findChildViewById(rootView, id);
      if (myScoreText == null) {
        break missingId;
      }

      id = R.id.tvObjectRecognitionScore;
      TextView objectRecognitionScoreText = ViewBindings.findChildViewById(rootView, id);
      if (objectRecognitionScoreText == null) {
        break missingId;
      }

      id = R.id.tvRanking;
      TextView rankingText = ViewBindings.findChildViewById(rootView, id);
      if (rankingText == null) {
        break missingId;
      }

      id = R.id.tvReadingComprehensionScore;
      TextView readingComprehensionScoreText = ViewBindings.findChildViewById(rootView, id);
      if (readingComprehensionScoreText == null) {
        break missingId;
      }

      id = R.id.tv_scan_desc;
      TextView scanDescText = ViewBindings.findChildViewById(rootView, id);
      if (scanDescText == null) {
        break missingId;
      }

      id = R.id.tvShareRankingDesc;
      TextView shareRankingDescText = ViewBindings.findChildViewById(rootView, id);
      if (shareRankingDescText == null) {
        break missingId;
      }

      id = R.id.tvSuperResolutionScore;
      TextView superResolutionScoreText = ViewBindings.findChildViewById(rootView, id);
      if (superResolutionScoreText == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only here, after all seventeen lookups succeed. A
      // wrong root type is therefore reported after any missing view.
      return new ActivityShareBinding((ConstraintLayout) rootView, shareButton, centerContentLayout,
          logoText, shareBackgroundImage, qrCodeImage, leftMarginSpace, backgroundBlurScoreText,
          cancelText, faceRecognitionScoreText, myPhoneNameText, myScoreText,
          objectRecognitionScoreText, rankingText, readingComprehensionScoreText, scanDescText,
          shareRankingDescText, superResolutionScoreText);
    }
    // Turns the failing id into its full resource name, such as com.talrobex.dorvizo:id/btnShare
    // when the share button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
