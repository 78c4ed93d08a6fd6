/*
 * Binds the three views of R.layout.dialog_download_update to typed fields. inflate creates the
 * view tree and passes its root to bind. bind finds the views by id and builds the binding only
 * when all three exist; otherwise it throws.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;

/**
 * Holds the views of dialog_download_update: the progress text, the progress bar and the cancel
 * button.
 */
public final class DialogDownloadUpdateBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the root view to LinearLayout, so any other root type fails
   * with ClassCastException after the lookups.
   */
  @NonNull
  private final LinearLayout root;

  /**
   * The field names differ from the layout ids: cancelButton is btnCancel, progressBar is
   * pbDownload and progressText is tvDownloadProgress.
   */
  @NonNull
  public final Button cancelButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressText;

  private DialogDownloadUpdateBinding(@NonNull LinearLayout root, @NonNull Button cancelButton,
      @NonNull ProgressBar progressBar, @NonNull TextView progressText) {
    this.root = root;
    this.cancelButton = cancelButton;
    this.progressBar = progressBar;
    this.progressText = progressText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static DialogDownloadUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is always inflated unattached, so bind gets the layout root itself. If attachToParent
   * is true, parent must be non-null or the addView call throws NullPointerException.
   */
  @NonNull
  public static DialogDownloadUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_download_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDownloadUpdateBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves id at the first lookup that returned null. Example: if btnCancel is found but
    // pbDownload is absent, the NullPointerException names pbDownload and tvDownloadProgress is
    // never searched.
    missingId: {
      id = R.id.btnCancel;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.pbDownload;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvDownloadProgress;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      return new DialogDownloadUpdateBinding((LinearLayout) rootView, cancelButton, progressBar,
          progressText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
