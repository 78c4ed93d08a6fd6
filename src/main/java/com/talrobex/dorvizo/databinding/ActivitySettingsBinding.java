/*
 * Binds the settings screen's layout, which holds a back image, three text entries and two
 * dividers. The inflate overloads load the layout and pass it to bind. bind looks up seven
 * children in order and stops at the first missing one, throwing a NullPointerException with that
 * id's resource name. Only the back button and the three texts are exposed, and the root must be a
 * ConstraintLayout.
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

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout root;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView checkUpdatesText;

  @NonNull
  public final TextView privacyAgreementText;

  @NonNull
  public final TextView userAgreementText;

  /**
   * The dividers and the title are checked by bind but are not stored, so this binding offers no
   * reference to them.
   */
  private ActivitySettingsBinding(@NonNull ConstraintLayout root, @NonNull View divider1,
      @NonNull View divider2, @NonNull ImageView backButton, @NonNull TextView checkUpdatesText,
      @NonNull TextView privacyAgreementText, @NonNull TextView settingsTitleText,
      @NonNull TextView userAgreementText) {
    this.root = root;
    this.backButton = backButton;
    this.checkUpdatesText = checkUpdatesText;
    this.privacyAgreementText = privacyAgreementText;
    this.userAgreementText = userAgreementText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only provides layout params. The view is attached
    // afterwards only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the first missing view.
    int id;
    missingId: {
      // The dividers are bound as plain View, so any view type with these ids passes.
      id = R.id.divider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.tvCheckUpdates;
      TextView checkUpdatesText = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdatesText == null) {
        break missingId;
      }

      id = R.id.tvPrivacyAgreement;
      TextView privacyAgreementText = ViewBindings.findChildViewById(rootView, id);
      if (privacyAgreementText == null) {
        break missingId;
      }

      id = R.id.tvSettingsTitle;
      TextView settingsTitleText = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitleText == null) {
        break missingId;
      }

      id = R.id.tvUserAgreement;
      TextView userAgreementText = ViewBindings.findChildViewById(rootView, id);
      if (userAgreementText == null) {
        break missingId;
      }

      // The root cast happens only after all seven lookups succeed. A root that is not a
      // ConstraintLayout throws ClassCastException here, not the missing-view error.
      return new ActivitySettingsBinding((ConstraintLayout) rootView, divider1, divider2, backButton,
          checkUpdatesText, privacyAgreementText, settingsTitleText, userAgreementText);
    }
    // id still holds the last id assigned before the break, which is the one that was not found.
    // Its full name, in the form package:id/name, goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
