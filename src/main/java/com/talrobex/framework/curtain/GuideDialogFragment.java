/*
 * Dialog fragment that hands its dialog to a DialogHolder: the holder's dialog is used when
 * present, and the holder is shown after activity creation, hidden on dismiss and released when
 * the view is destroyed. show falls back to a state-loss commit.
 */
package com.talrobex.framework.curtain;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import dialog.DialogEvent;
import dialog.DialogHolder;

public class GuideDialogFragment extends DialogFragment implements DialogEvent {
    private final DialogHolder dialogDelegate = new DialogHolder();


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // If the superclass call throws, the method returns before the holder is shown.
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception ignore) {
            return;
        }
        dialogDelegate.show(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = dialogDelegate.getDialog();
        return dialog != null ? dialog : super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialogDelegate.release();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        dialogDelegate.hide(this);
    }

    @Override
    public void show(@NonNull FragmentManager fragmentManager, String tag) {
        // super.show commits normally, which throws once the host state is saved; the fallback
        // adds the fragment with commitAllowingStateLoss, and a second failure is only printed.
        try {
            super.show(fragmentManager, tag);
        } catch (Exception e) {
            try {
                fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
