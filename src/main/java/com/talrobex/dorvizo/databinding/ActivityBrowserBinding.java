/*
 * View binding for the activity_browser layout, whose root is a RelativeLayout. inflate creates
 * the tree and bind looks up seven required children in order, throwing a NullPointerException
 * with the resource name of the first one absent. Four of them are kept as fields: the HintView
 * overlay, the caption and close text views and the WebView.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.commonui.HintView;

public final class ActivityBrowserBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * This HintView starts its loading spinner in its own constructor, so it already shows the
   * loading state as soon as the layout is inflated.
   */
  @NonNull
  public final HintView hint;

  @NonNull
  public final TextView caption;

  @NonNull
  public final TextView close;

  @NonNull
  public final WebView webView;

  /**
   * The placeholder text, the header layout and the separator are passed in only because bind
   * required them; they are not stored.
   */
  private ActivityBrowserBinding(@NonNull RelativeLayout rootView, @NonNull HintView hint,
      @NonNull TextView rightPlaceholder, @NonNull RelativeLayout rlHeader, @NonNull View sep,
      @NonNull TextView tvCaption, @NonNull TextView tvClose, @NonNull WebView webview) {
    this.rootView = rootView;
    this.hint = hint;
    this.caption = tvCaption;
    this.close = tvClose;
    this.webView = webview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and then added by hand when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBrowserBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before every lookup so the error path below can name the view that was not found.
    missingId: {
      id = R.id.hint;
      HintView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.right_placeholder;
      TextView rightPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (rightPlaceholder == null) {
        break missingId;
      }

      id = R.id.rl_header;
      RelativeLayout rlHeader = ViewBindings.findChildViewById(rootView, id);
      if (rlHeader == null) {
        break missingId;
      }

      id = R.id.sep;
      // The separator is looked up as a plain View, so any view type with this id passes the
      // check.
      View sep = ViewBindings.findChildViewById(rootView, id);
      if (sep == null) {
        break missingId;
      }

      id = R.id.tv_caption;
      TextView tvCaption = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption == null) {
        break missingId;
      }

      id = R.id.tv_close;
      TextView tvClose = ViewBindings.findChildViewById(rootView, id);
      if (tvClose == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The root must be a RelativeLayout for this cast to succeed.
      return new ActivityBrowserBinding((RelativeLayout) rootView, hint, rightPlaceholder, rlHeader,
          sep, tvCaption, tvClose, webview);
    }
    // Turns the stored id into its resource name for the exception message, for example one ending
    // in id/webview.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
