package com.talrobex.dorvizo.ai;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrobex.dorvizo.App;
import com.talrobex.dorvizo.AppBaseActivity;
import com.talrobex.dorvizo.AppConfig;
import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.ai.classifier.ClassifierManager;
import com.talrobex.dorvizo.ai.data.request.ResourceTask;
import com.talrobex.dorvizo.ai.model.ModelManager;
import com.talrobex.dorvizo.net.download.DownloadParams;
import com.talrobex.dorvizo.net.download.DownloadTask;
import com.talrobex.dorvizo.task.ReportUploader;
import com.talrobex.dorvizo.task.TaskRunner;
import com.talrobex.dorvizo.task.ThreadType;
import com.talrobex.dorvizo.util.CpuArchChecker;
import com.talrobex.dorvizo.util.FileUtils;
import com.talrobex.dorvizo.util.ResourceChecker;
import com.talrobex.dorvizo.util.StorageUtils;
import com.talrobex.dorvizo.util.ThreadHelper;
import com.talrobex.dorvizo.util.callback.Callback;
import com.talrobex.dorvizo.util.inject.ViewId;
import com.talrobex.dorvizo.util.inject.ViewInjector;
import reflectutil.Logger;
import com.talrobex.dorvizo.commonui.CommonDialog;
import com.talrobex.dorvizo.commonui.MessageDialog;

import java.io.File;

public class AICheckingActivity extends AppBaseActivity {

    public static Intent createIntent() {
        return new Intent(App.INSTANCE, AICheckingActivity.class);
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
    private CommonDialog retryDialog;
    private CommonDialog exitDialog;
    private DownloadTask downloadTask;
    private CheckState state;
    final String zipPath = new File(App.INSTANCE.getExternalFilesDir("ai_data"), "resource.zip").getAbsolutePath();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_checking);
        ViewInjector.inject(this);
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
        startCheck();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        startCheck();
    }

    void retryCheck() {
        if (state != CheckState.CHECKING) {
            startCheck();
        }
    }

    private void startCheck() {
        if (CpuArchChecker.INSTANCE.isArchUnsupported()) {
            showErrorDialog(R.string.ai_check_failed_cpu_arch);
        } else {
            Logger.d("BaseActivity", "start check");
            if (ClassifierManager.getInstance().isReady()) {
                startActivity(DorviZoMarkActivity.createIntent());
                finish();
            } else {
                setState(CheckState.CHECKING);
                if (checkPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) && checkStorage()) {
                    TaskRunner.run(ThreadType.BACKGROUND, new ResourceTask(new Callback<String, Void>() {
                        @Override
                        public Void call(String resourceUrl) {
                            Logger.d("BaseActivity", "get resource url " + resourceUrl);
                            if (isActivityDestroyed())
                                return null;
                            if (TextUtils.isEmpty(resourceUrl)) {
                                setState(CheckState.FAILED);
                            } else {
                                AICheckingActivity.this.resourceUrl = resourceUrl;
                                onResourceResolved();
                            }
                            return null;
                        }
                    }), 0);
                }
            }
        }
    }

    void onResourceResolved() {
        if (ResourceChecker.INSTANCE.hasLocalResource()) {
            startDownload(resourceUrl);
        } else if (ResourceChecker.INSTANCE.hasCachedResource()) {
            showContinueDialog();
        } else {
            setState(CheckState.FAILED);
        }
    }


    // More than 400 MB of free storage is required for the resources.
    private boolean checkStorage() {
        boolean storageEnough = true;
        long availableBytes = StorageUtils.getAvailableBytes();
        Logger.d("BaseActivity", "checkStorage", availableBytes);
        if (availableBytes <= 400 * 1024 * 1024) {
            storageEnough = false;
            MessageDialog dialog = new MessageDialog(this, R.string.warning, R.string.sdcard_space_not_enough);
            dialog.setButtonText(R.string.abort);
            dialog.setListener(new MessageDialog.ButtonListener() {
                @Override
                public void onLeftClick(Button button) {
                    finish();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }
        return storageEnough;
    }

    private void showErrorDialog(int id) {
        MessageDialog dialog = new MessageDialog(this, R.string.warning, id);
        dialog.setButtonText(R.string.exit);
        dialog.setListener(new MessageDialog.ButtonListener() {
            @Override
            public void onLeftClick(Button button) {
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }


    private void showContinueDialog() {
        if (retryDialog == null) {
            retryDialog = new CommonDialog(this, R.string.warning, R.string.dialog_tip);
            retryDialog.setCancelable(false);
            retryDialog.setListener(new CommonDialog.ButtonListener() {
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
            retryDialog.setButtonText(R.id.btn_right, R.string.dialog_continue);
            retryDialog.setButtonText(R.id.btn_left, R.string.cancel);
        }
        retryDialog.show();
    }

    enum CheckState {
        CHECKING,
        FAILED
    }


    private void startDownload(final String url) {
        ThreadHelper.INSTANCE.runInBackground(new Runnable() {
            @Override
            public void run() {
                DownloadParams params = new DownloadParams("ai_resource", url, zipPath);
                downloadTask = new DownloadTask(params);
                downloadTask.setListener(downloadListener);
                downloadTask.start();
            }
        });

    }

    DownloadTask.Listener downloadListener = new DownloadTask.Listener() {
        @Override
        public void onStart() {
            ReportUploader.upload(AppConfig.INSTANCE.getEventCategory(), AppConfig.INSTANCE.getDownloadStartEvent(), null);
        }

        @Override
        public void onProgress(final float progress) {
            ThreadHelper.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (isActivityDestroyed())
                        return;
                    updateProgress(progress);
                }
            });
        }

        @Override
        public void onDone() {
            ReportUploader.upload(AppConfig.INSTANCE.getEventCategory(), AppConfig.INSTANCE.getDownloadDoneEvent(), null);
            Logger.d("BaseActivity", "download done ");
            downloadTask = null;
            installResources();
        }

        @Override
        public void onError(Throwable throwable) {
            Logger.d("BaseActivity", "download error " + throwable.getMessage());
            downloadTask = null;
            if (!(throwable instanceof DownloadTask.CancelledException)) {
                ThreadHelper.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityDestroyed()) return;
                        setState(CheckState.FAILED);
                    }
                });
            }
        }
    };


    private void installResources() {
        FileUtils.INSTANCE.clearDir(new File(ModelManager.ROOT_DIR));
        FileUtils.INSTANCE.mkdirs(new File(ModelManager.ROOT_DIR).getParentFile());
        if (FileUtils.INSTANCE.unzip(new File(zipPath), getExternalFilesDir("ai_data"))) {
            if (ClassifierManager.getInstance().isReady()) {
                ThreadHelper.INSTANCE.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityDestroyed())
                            return;
                        startActivity(DorviZoMarkActivity.createIntent());
                        finish();
                    }
                });
            }
        } else {
            ThreadHelper.INSTANCE.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (isActivityDestroyed())
                        return;
                    setState(CheckState.FAILED);
                }
            });
        }
        FileUtils.INSTANCE.deleteFile(new File(zipPath));
    }

    void setState(CheckState targetState) {
        state = targetState;
        switch (targetState) {
            case CHECKING:
                loadingIcon.setImageResource(R.drawable.ai_loading);
                loadingIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.infinite_rotate));
                messageView.setText(R.string.ai_checking);
                progressView.setVisibility(View.VISIBLE);
                updateProgress(0f);
                break;

            case FAILED:
                loadingIcon.clearAnimation();
                loadingIcon.setImageResource(R.drawable.ai_loading_failed);
                messageView.setText(R.string.ai_checking_failed);
                progressView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    void updateProgress(float progress) {
        if (progress >= 0 && progress <= 100) {
            progressView.setText(String.format("%.2f%%", progress));
        }
    }

    @Override
    public void onBackPressed() {
        if (exitDialog == null) {
            exitDialog = new CommonDialog(this, R.string.warning, R.string.ai_download_confirm_exit_desc);
            exitDialog.setButtonText(R.id.btn_left, R.string.exit);
            exitDialog.setButtonText(R.id.btn_right, R.string.ai_download_confirm_exit_right);

            exitDialog.setListener(new CommonDialog.ButtonListener() {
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
