/*
 * Base activity that adds resume tracking, runtime permission checks and a permission-denied
 * dialog on top of BaseFrameActivity. checkPermissions records in PrefsStore, under the
 * "permission" group, which permissions have already been requested. It uses that record together
 * with the system rationale flag to choose between asking again and treating a permission as
 * permanently denied. For permanent denials, showPermissionDialog sends the user to the app's
 * system settings page or finishes the activity. The remaining overrides only delegate to super.
 */
package com.talrobex.dorvizo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talrobex.framework.base.BaseFrameActivity;

import prefs.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import reflectutil.Logger;

public class BaseActivity extends BaseFrameActivity {
    /**
     * Set true in onResume and false in onPause, so it reflects only the foreground state between
     * those two callbacks.
     */
    protected boolean isResumed = false;
    /**
     * Opens this app's details page in system settings with request code 123, which
     * onActivityResult receives when the user comes back.
     */
    private void openAppSettings() {
        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", getPackageName(), null)), 123);
    }
    @Override
    public void finish() {
        super.finish();
    }
    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
    }

    public boolean wasDestroyed() {
        // Returns the destroyed flag inherited from BaseFrameActivity.
        return destroyed;
    }



    /**
     * Stops at the first missing permission that may still be requested, asks for the whole array
     * and returns false, so later entries are not examined on that call. A missing permission that
     * was requested before and has no rationale goes to denyList instead. Example: {A, B} with A
     * granted and B recorded but without rationale gives denyList [B], the dialog, and false. An
     * empty array returns true. With bRemember false nothing is recorded, so a missing permission
     * is always requested again.
     */
    public boolean checkPermissions(String[] permissions, boolean bRemember) {
        List<String> denyList = new ArrayList<>();
        boolean bChecked = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                boolean requestedBefore = PrefsStore.getBoolean(permission, false, "permission");
                // 从未申请过该权限，或系统仍允许弹出申请时，再次申请
                if (!requestedBefore || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    if (bRemember) {
                        PrefsStore.putBoolean(permission, true, "permission");
                    }
                    // Passes the full permissions array, not just the missing entry; the outcome
                    // arrives in onRequestPermissionsResult with request code 1.
                    ActivityCompat.requestPermissions(this, permissions, 1);
                    return false;
                } else {
                    denyList.add(permission);
                }
            }
        }
        if (denyList.size() > 0) {
            Logger.warn("BaseActivity", "deny permission " + denyList);
            bChecked = false;
            showPermissionDialog();
        }
        if (denyList.size() == 0) {
            bChecked = true;
        }
        return bChecked;
    }

    /**
     * The dialog cannot be cancelled, so the user must choose between settings and finishing this
     * activity. Any Throwable from show is only printed.
     */
    protected void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.permission_title)
                .setMessage(R.string.permission_content)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false);
        try {
            builder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for request code 1 from checkPermissions arrive here and are only passed to
        // super.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }


    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }
}
