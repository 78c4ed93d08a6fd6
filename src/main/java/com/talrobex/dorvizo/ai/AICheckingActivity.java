/*
 * Checks whether the on-device image classifiers are ready and, if not, fetches and installs their
 * resource zip before opening the benchmark screen. startCheck rejects x86 CPUs and goes straight
 * to DorviZoMarkActivity when ClassifierManager is already ready. Otherwise it checks permissions
 * and free storage, then asks the server for the resource URL. onResourceResolved downloads on
 * Wi-Fi, asks first on mobile data and fails when offline. The download runs on its own thread,
 * and its listener unpacks the zip and then opens the benchmark or shows the failed state. The
 * state field records CHECKING or FAILED, and callbacks from other threads post to the UI thread
 * and check wasDestroyed before touching views.
 */
package com.talrobex.dorvizo.ai;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrobex.dorvizo.App;
import com.talrobex.dorvizo.BaseActivity;
import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.ai.classifier.ClassifierManager;
import ai.AiResourceRequest;
import com.talrobex.dorvizo.ai.model.ModelManager;
import download.DownloadItem;
import download.Downloader;
import analytics.AiServerV3;
import analytics.StatisticsReporter;
import api.ApiClient;
import app.device.DeviceUtil;
import app.device.FileUtil;
import app.util.NetworkUtils;
import app.util.StorageUtil;
import func.Callback;
import app.util.ViewId;
import app.util.ViewInjector;
import reflectutil.Logger;
import download.dialog.UpdateDialog;
import dialog.ConfirmDialog;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class AICheckingActivity extends BaseActivity {

    /** The resource zip holding the classifier models and images; layout in ModelManager. */
    static final String RESOURCE_NAME = "ai_classify";

    /**
     * Built from the application instance rather than an activity, so callers need no context of
     * their own.
     */
    public static Intent createIntent() {
        return new Intent(App.instance, AICheckingActivity.class);
    }

    @ViewId(R.id.view_loading)
    View loadingView;
    @ViewId(R.id.iv_loading)
    ImageView loadingIcon;
    @ViewId(R.id.tv_msg)
    TextView messageView;
    @ViewId(R.id.tv_progress)
    TextView progressView;

    private String resourceUrl;
    private UpdateDialog continueDialog;
    private UpdateDialog exitDialog;
    /**
     * Written on the download thread and read on the UI thread by onDestroy and the exit dialog,
     * hence volatile; it is null whenever no download is running.
     */
    private volatile Downloader downloadTask;
    /**
     * Null until the first setState; retryCheck treats null like FAILED, so a tap at that point
     * would start a check.
     */
    private CheckState state;
    /**
     * The download target; unzipping goes into the same ai_data directory, and installResources
     * deletes this file after every attempt.
     */
    final String zipPath = new File(App.instance.getExternalFilesDir("ai_data"), "resource.zip").getAbsolutePath();

    @Override
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        setContentView(R.layout.activity_ai_checking);
        ViewInjector.inject(this);
        // The loading view doubles as the retry button once a check has failed.
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryCheck();
            }
        });
        startCheck();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Runs whatever the permission outcome is; startCheck calls checkPermissions again to
        // decide.
        startCheck();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every returning result, whatever its request or result code, restarts the check.
        startCheck();
    }

    void retryCheck() {
        // Ignored while CHECKING, so repeated taps cannot start a second URL request or download.
        if (state != CheckState.CHECKING) {
            startCheck();
        }
    }

    private void startCheck() {
        // On x86 the only dialog button exits, so nothing is downloaded.
        if (DeviceUtil.INSTANCE.isX86()) {
            showErrorDialog(R.string.ai_check_failed_cpu_arch);
        } else {
            Logger.d("BaseActivity", "start check");
            // Resources already installed: skip straight to the benchmark and drop this screen
            // from the back stack.
            if (ClassifierManager.getInstance().isReady()) {
                startActivity(DorviZoMarkActivity.createIntent());
                finish();
            } else {
                setState(CheckState.CHECKING);
                // If either check fails, no request is sent and the state stays CHECKING until
                // startCheck runs again; the low-storage dialog finishes the activity.
                if (checkPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, true) && checkStorage()) {
                    ApiClient.request(AiServerV3.INSTANCE, new AiResourceRequest(RESOURCE_NAME, new Callback<String, Void>() {
                        @Override
                        public Void apply(final String resourceUrl) {
                            Logger.d("BaseActivity", "get resource url " + resourceUrl);
                            // The callback may arrive off the UI thread, so view and state changes
                            // are posted.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (wasDestroyed())
                                        return;
                                    // TextUtils.isEmpty is also true for null, so a missing URL
                                    // shows the failed state as well.
                                    if (TextUtils.isEmpty(resourceUrl)) {
                                        setState(CheckState.FAILED);
                                    } else {
                                        // Stored so the mobile-data dialog can start the download
                                        // later with the same URL.
                                        AICheckingActivity.this.resourceUrl = resourceUrl;
                                        onResourceResolved();
                                    }
                                }
                            });
                            return null;
                        }
                    }));
                }
            }
        }
    }

    void onResourceResolved() {
        // Wi-Fi downloads at once; mobile data needs the user's consent first; with neither
        // connection the check fails and can be retried by tapping.
        if (NetworkUtils.isWifiConnected()) {
            startDownload(resourceUrl);
        } else if (NetworkUtils.isMobileConnected()) {
            showContinueDialog();
        } else {
            setState(CheckState.FAILED);
        }
    }


    // More than 400 MB of free storage is required for the resources.
    private boolean checkStorage() {
        boolean storageEnough = true;
        long availableBytes = StorageUtil.getAvailableSpace();
        Logger.d("BaseActivity", "checkStorage", availableBytes);
        // 400 * 1024 * 1024 is 419,430,400 bytes and fits in an int; because of <=, exactly that
        // amount also counts as too little.
        if (availableBytes <= 400 * 1024 * 1024) {
            storageEnough = false;
            ConfirmDialog dialog = new ConfirmDialog(this, R.string.warning, R.string.sdcard_space_not_enough);
            dialog.setButtonText(R.string.abort);
            dialog.setButtonClickListener(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    finish();
                    return Unit.INSTANCE;
                }
            });
            // Not cancelable, so the abort button, which finishes the activity, is the only way
            // out.
            dialog.setCancelable(false);
            dialog.show();
        }
        return storageEnough;
    }

    /**
     * Used for a failure that a retry cannot get past; the single button closes the screen.
     */
    private void showErrorDialog(int id) {
        ConfirmDialog dialog = new ConfirmDialog(this, R.string.warning, id);
        dialog.setButtonText(R.string.exit);
        dialog.setButtonClickListener(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                finish();
                return Unit.INSTANCE;
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }


    private void showContinueDialog() {
        // Built once and reused: the right button returns to CHECKING and downloads the stored
        // resourceUrl, and the left button exits.
        if (continueDialog == null) {
            continueDialog = new UpdateDialog(this, R.string.warning, R.string.dialog_tip);
            continueDialog.setCancelable(false);
            continueDialog.setListener(new UpdateDialog.UpdateDialogListener() {
                @Override
                public void onLeftClick(Button button) {
                    finish();
                }

                @Override
                public void onRightClick(Button button) {
                    setState(CheckState.CHECKING);
                    startDownload(resourceUrl);
                }
            });
            continueDialog.setButtonText(R.id.btn_right, R.string.dialog_continue);
            continueDialog.setButtonText(R.id.btn_left, R.string.cancel);
        }
        continueDialog.show();
    }

    /**
     * CHECKING shows the spinning icon and progress text; FAILED shows the failed icon, and a tap
     * then retries.
     */
    enum CheckState {
        CHECKING,
        FAILED
    }


    private void startDownload(final String url) {
        // download() is called on this new thread, and the listener methods post their view
        // changes back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadItem params = new DownloadItem("ai_resource", url, zipPath);
                // Assigned before download starts, so onDestroy or the exit dialog can cancel it
                // while it runs.
                downloadTask = new Downloader(params);
                downloadTask.addListener(downloadListener);
                downloadTask.download();
            }
        }).start();

    }

    /**
     * One listener instance is shared by every download this activity starts.
     */
    Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
        @Override
        public void onStart() {
            StatisticsReporter.reportBehaviour("ai_bench", "download_start");
        }

        @Override
        public void onProgress(final float progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wasDestroyed())
                        return;
                    updateProgress(progress);
                }
            });
        }

        @Override
        public void onDone() {
            StatisticsReporter.reportBehaviour("ai_bench", "download_done");
            Logger.d("BaseActivity", "download done ");
            // Cleared so later cancel calls in onDestroy or the exit dialog do nothing.
            downloadTask = null;
            installResources();
        }

        @Override
        public void onError(Throwable throwable) {
            Logger.d("BaseActivity", "download error " + throwable.getMessage());
            downloadTask = null;
            // Aborts come from cancel in onDestroy or the exit dialog, when the screen is already
            // closing, so no failed state is shown.
            if (!(throwable instanceof Downloader.DownloadAbortedException)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (wasDestroyed()) return;
                        setState(CheckState.FAILED);
                    }
                });
            }
        }
    };


    /**
     * Runs on the thread that delivered onDone; the old model directory is deleted first so
     * leftover files cannot make isReady true on their own.
     */
    private void installResources() {
        FileUtil.INSTANCE.deleteRecursively(new File(ModelManager.ROOT_DIR));
        FileUtil.INSTANCE.ensureDir(new File(ModelManager.ROOT_DIR).getParentFile());
        // A zip without this phone's classifier files ends in the failed state too.
        if (FileUtil.INSTANCE.unzip(new File(zipPath), getExternalFilesDir("ai_data"))
                && ClassifierManager.getInstance().isReady()) {
            // Unzip succeeded and the classifiers now load, so the benchmark replaces this screen.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wasDestroyed())
                        return;
                    startActivity(DorviZoMarkActivity.createIntent());
                    finish();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wasDestroyed())
                        return;
                    setState(CheckState.FAILED);
                }
            });
        }
        // Deleted after either outcome, so every retry downloads the zip again.
        FileUtil.INSTANCE.deleteFile(new File(zipPath));
    }

    void setState(CheckState targetState) {
        // Set before the views change; retryCheck reads it to block taps while CHECKING.
        state = targetState;
        switch (targetState) {
            case CHECKING:
                loadingIcon.setImageResource(R.drawable.ai_loading);
                loadingIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.infinite_rotate));
                messageView.setText(R.string.ai_checking);
                progressView.setVisibility(View.VISIBLE);
                // Each new check starts from 0.00%.
                updateProgress(0f);
                break;

            case FAILED:
                loadingIcon.clearAnimation();
                loadingIcon.setImageResource(R.drawable.ai_loading_failed);
                messageView.setText(R.string.ai_checking_failed);
                // INVISIBLE rather than GONE keeps the layout from shifting.
                progressView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    void updateProgress(float progress) {
        // Values outside 0..100 leave the previous text; for example 42.5f shows as "42.50%".
        if (progress >= 0 && progress <= 100) {
            progressView.setText(String.format("%.2f%%", progress));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The download ends as DownloadAbortedException, so nothing is installed for this screen.
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Built once: the left button cancels any running download and exits, and the right button
        // has no action here.
        if (exitDialog == null) {
            exitDialog = new UpdateDialog(this, R.string.warning, R.string.ai_download_confirm_exit_desc);
            exitDialog.setButtonText(R.id.btn_left, R.string.exit);
            exitDialog.setButtonText(R.id.btn_right, R.string.ai_download_confirm_exit_right);

            exitDialog.setListener(new UpdateDialog.UpdateDialogListener() {
                @Override
                public void onLeftClick(Button button) {
                    if (downloadTask != null) {
                        downloadTask.cancel();
                    }
                    finish();
                }

                @Override
                public void onRightClick(Button button) {
                }
            });
        }
        exitDialog.show();
    }
}
