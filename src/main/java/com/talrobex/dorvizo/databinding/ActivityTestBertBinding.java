/*
 * Either inflates R.layout.activity_test_bert or takes a root that is already inflated, and in
 * both cases ends in bind. bind looks up each view under the root in a fixed order and calls the
 * private constructor only when every lookup succeeds, so every instance holds non-null views.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;

/**
 * Typed references into R.layout.activity_test_bert: the start button, the scores and the answer
 * shown.
 */
public final class ActivityTestBertBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView contentText;

  @NonNull
  public final TextView exactText;

  @NonNull
  public final Button start;

  /**
   * Reached only from bind, after every lookup has succeeded.
   */
  private ActivityTestBertBinding(@NonNull LinearLayout rootView, @NonNull TextView contentText,
      @NonNull TextView exactText, @NonNull Button start) {
    this.rootView = rootView;
    this.contentText = contentText;
    this.exactText = exactText;
    this.start = start;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestBertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent; the layout is inflated unattached so bind
   * receives its root.
   */
  @NonNull
  public static ActivityTestBertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent still gives the root LayoutParams built by that parent. The one-argument
    // inflate passes null, so no LayoutParams are built.
    View root = inflater.inflate(R.layout.activity_test_bert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws naming the first missing id. A root other than LinearLayout fails at the cast after
   * all lookups.
   */
  @NonNull
  public static ActivityTestBertBinding bind(@NonNull View rootView) {
    int id;
    // Each null result breaks out with id still set to that lookup's id, and the code after the
    // block names it. Example: if exact_text is absent, id stays R.id.exact_text and start is
    // never looked up.
    missingId: {
      id = R.id.content_text;
      TextView contentText = ViewBindings.findChildViewById(rootView, id);
      if (contentText == null) {
        break missingId;
      }

      id = R.id.exact_text;
      TextView exactText = ViewBindings.findChildViewById(rootView, id);
      if (exactText == null) {
        break missingId;
      }

      id = R.id.start;
      Button start = ViewBindings.findChildViewById(rootView, id);
      if (start == null) {
        break missingId;
      }

      return new ActivityTestBertBinding((LinearLayout) rootView, contentText, exactText, start);
    }
    // getResourceName returns the package:type/entry form, so the message ends in id/exact_text or
    // the like.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
