/*
 * View binding for the activity_bert layout: inflate creates the view tree and hands it to bind,
 * which looks up ten required children by id in a fixed order. The first lookup that finds nothing
 * ends the search and throws a NullPointerException naming that id. Only the root and five of the
 * found views are kept as fields; the rest are looked up just to prove they exist.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.commonui.AiImageLayout;

public final class ActivityBertBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bottomImage;

  @NonNull
  public final TextView bottomAnswer;

  @NonNull
  public final TextView readingContent;

  @NonNull
  public final TextView readingRaq;

  @NonNull
  public final TextView semanticProgress;

  /**
   * Receives every view bind found, but keeps only the root and five children; the background
   * layout, the space, the bottom description and the two title views are not stored.
   */
  private ActivityBertBinding(@NonNull ConstraintLayout rootView,
      @NonNull AiImageLayout ailReadingComprehensionOriginalBackground,
      @NonNull ImageView ivBottomImg, @NonNull Space spaceBottom, @NonNull TextView tvBottomAnswer,
      @NonNull TextView tvFaceRecognitionBottomDesc,
      @NonNull TextView tvReadingComprehensionContent,
      @NonNull TextView tvReadingComprehensionRaq,
      @NonNull TextView tvReadingComprehensionRaqTitle,
      @NonNull TextView tvSemanticAnalysisProgress, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomImage = ivBottomImg;
    this.bottomAnswer = tvBottomAnswer;
    this.readingContent = tvReadingComprehensionContent;
    this.readingRaq = tvReadingComprehensionRaq;
    this.semanticProgress = tvSemanticAnalysisProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBertBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's layout_ attributes that need a parent are not turned into layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets the parent supply layout params while the binding
    // attaches by hand; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_bert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBertBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step writes its id into id before the null check, so breaking out leaves id holding the
    // first missing view's id for the message below.
    missingId: {
      id = R.id.ail_reading_comprehension_original_background;
      AiImageLayout ailReadingComprehensionOriginalBackground = ViewBindings.findChildViewById(rootView, id);
      if (ailReadingComprehensionOriginalBackground == null) {
        break missingId;
      }

      id = R.id.ivBottomImg;
      ImageView ivBottomImg = ViewBindings.findChildViewById(rootView, id);
      if (ivBottomImg == null) {
        break missingId;
      }

      id = R.id.spaceBottom;
      Space spaceBottom = ViewBindings.findChildViewById(rootView, id);
      if (spaceBottom == null) {
        break missingId;
      }

      id = R.id.tvBottomAnswer;
      TextView tvBottomAnswer = ViewBindings.findChildViewById(rootView, id);
      if (tvBottomAnswer == null) {
        break missingId;
      }

      id = R.id.tv_face_recognition_bottom_desc;
      TextView tvFaceRecognitionBottomDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvFaceRecognitionBottomDesc == null) {
        break missingId;
      }

      id = R.id.tvReadingComprehensionContent;
      TextView tvReadingComprehensionContent = ViewBindings.findChildViewById(rootView, id);
      if (tvReadingComprehensionContent == null) {
        break missingId;
      }

      id = R.id.tvReadingComprehensionRaq;
      TextView tvReadingComprehensionRaq = ViewBindings.findChildViewById(rootView, id);
      if (tvReadingComprehensionRaq == null) {
        break missingId;
      }

      id = R.id.tv_reading_comprehension_raq_title;
      TextView tvReadingComprehensionRaqTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvReadingComprehensionRaqTitle == null) {
        break missingId;
      }

      id = R.id.tvSemanticAnalysisProgress;
      TextView tvSemanticAnalysisProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvSemanticAnalysisProgress == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other root type fails this cast.
      return new ActivityBertBinding((ConstraintLayout) rootView,
          ailReadingComprehensionOriginalBackground, ivBottomImg, spaceBottom, tvBottomAnswer,
          tvFaceRecognitionBottomDesc, tvReadingComprehensionContent, tvReadingComprehensionRaq,
          tvReadingComprehensionRaqTitle, tvSemanticAnalysisProgress, tvTitle);
    }
    // getResourceName turns the numeric id into its full resource name, so a missing title view
    // gives a message ending in id/tv_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
