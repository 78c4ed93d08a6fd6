/*
 * Runs the classifier benchmark and shows live progress and per-model results. initContent binds
 * three label/score rows to the first three model names, shows the first test image and starts a
 * BenchRunner that shares the running flag with this activity. The runner reports back through
 * BenchListener callbacks for each frame, each round, the end of the benchmark or an abort. The
 * stop dialog and onDestroy set running to false. On completion the result is saved and uploaded,
 * the start screen is closed by broadcast, and AIResultActivity opens.
 */
package com.talrobex.dorvizo.ai;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrobex.dorvizo.App;
import com.talrobex.dorvizo.BaseActivity;
import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.ai.bench.BenchListener;
import com.talrobex.dorvizo.ai.bench.BenchRunner;
import com.talrobex.dorvizo.ai.classifier.ClassifierManager;
import com.talrobex.dorvizo.ai.data.ScoreManager;
import ai.ScoresUploadRequest;
import com.talrobex.dorvizo.ai.model.ModelManager;
import analytics.AiServerV3;
import analytics.StatisticsReporter;
import api.ApiClient;
import app.util.ViewId;
import app.util.ViewInjector;
import reflectutil.Logger;
import download.dialog.UpdateDialog;
import com.talrobex.dorvizo.commonui.NaviBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class DorviZoMarkActivity extends BaseActivity implements BenchListener {

    public static Intent createIntent() {
        return new Intent(App.instance, DorviZoMarkActivity.class);
    }

    @ViewId(R.id.scanning)
    ImageView scanImage;
    @ViewId(R.id.tv_device_name)
    TextView deviceName;
    @ViewId(R.id.inception_score)
    TextView inceptionScore;
    @ViewId(R.id.inception_label)
    TextView inceptionLabel;
    @ViewId(R.id.resnet_score)
    TextView resnetScore;
    @ViewId(R.id.resnet_label)
    TextView resnetLabel;
    @ViewId(R.id.vgg16_score)
    TextView vgg16Score;
    @ViewId(R.id.vgg16_label)
    TextView vgg16Label;
    @ViewId(R.id.naviBar)
    NaviBar naviBar;
    @ViewId(R.id.possible_solution)
    TextView possibleSolution;
    @ViewId(R.id.toggle)
    Button toggleButton;

    UpdateDialog exitDialog;

    List<String> imagePaths = new ArrayList<>();
    /**
     * Row index equals indexOfModel in the callbacks: 0 is the top row, 2 the bottom.
     */
    ArrayList<Pair<TextView, TextView>> scoreViews = new ArrayList<>(3);

    private BenchRunner runner;
    /**
     * Starts true and is passed to BenchRunner; the stop dialog's yes button and onDestroy set it
     * false.
     */
    private AtomicBoolean running = new AtomicBoolean(true);


    @Override
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        // Keeps the screen on while the benchmark runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_aibenchmark);
        ViewInjector.inject(this);
        scoreViews.add(new Pair<>(inceptionLabel, inceptionScore));
        scoreViews.add(new Pair<>(resnetLabel, resnetScore));
        scoreViews.add(new Pair<>(vgg16Label, vgg16Score));
        List<String> models = ClassifierManager.getInstance().getModelNames();
        // Adds vgg16 to the list when ClassifierManager does not name it.
        if (!models.contains("vgg16")) {
            models.add("vgg16");
        }
        // Row order follows the model list: for ["resnet34", "inceptionv3", "vgg16"] the rows read
        // resnet, inception, vgg16, and any unknown name is labelled as vgg16.
        for (int i = 0; i < 3; i++) {
            int name = 0;
            switch (models.get(i)) {
                case "inceptionv3": name = R.string.inception;break;
                case "resnet34": name = R.string.resnet;break;
                case "vgg16": name = R.string.vgg16;break;
                default:name = R.string.vgg16;
            }
            scoreViews.get(i).first.setText(name);
        }
        deviceName.setText(App.instance.getMarketName());
        setupListeners();
        // Replaces the initial empty list; the first image is shown only when there is at least
        // one.
        imagePaths = ModelManager.getInstance().getImagePaths();
        if (imagePaths.size() > 0) {
            scanImage.setImageURI(Uri.fromFile(new File(ModelManager.getInstance().getImagePath(0))));
        }
        startBench();

    }


    /**
     * Each call makes a new runner bound to the same running flag.
     */
    public void startBench() {
        runner = BenchRunner.create(running, this);
        runner.start();

    }

    private void setupListeners() {
        naviBar.setListener(new NaviBar.NaviBarListener() {
            @Override
            public void onLeftClick() {
                onBackPressed();
            }

            @Override
            public void onRightClick() {

            }
        });
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStopDialog();
            }
        });
    }

    /**
     * Built once; yes only clears running and does not finish the activity here, and no has no
     * action.
     */
    private void showStopDialog() {
        if (exitDialog == null) {
            exitDialog = new UpdateDialog(this, R.string.warning, R.string.ai_stop_bench_or_not);
            exitDialog.setButtonText(R.id.btn_left, R.string.yes);
            exitDialog.setButtonText(R.id.btn_right, R.string.no);
            exitDialog.setListener(new UpdateDialog.UpdateDialogListener() {
                @Override
                public void onLeftClick(Button button) {
                    running.set(false);
                }

                @Override
                public void onRightClick(Button button) {
                }
            });
        }
        exitDialog.show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag stops the runner from being told to continue; the dialog is dismissed
        // so no window outlives the activity.
        running.set(false);
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks the same stop question as the toggle button instead of leaving at once.
        showStopDialog();
    }

    @Override
    public void onFrameFinished(final int indexOfModel, final int indexOfImage, final int progress, final String solutions) {
        Logger.d("DorviZoMarkActivity", "frameFinished() called with: indexOfModel = [" + indexOfModel + "], indexOfImage = [" + indexOfImage + "], progress = [" + progress + "], solutions = [" + solutions + "]");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Also skipped while finishing, so a late frame does not redraw a closing screen.
                if (wasDestroyed() || isFinishing()) return;
                scanImage.setImageURI(Uri.fromFile(new File(ModelManager.getInstance().getImagePath(indexOfImage))));
                possibleSolution.setText(ScoreManager.formatSolution(solutions));
                // Shows progress as a whole percent, e.g. 37 becomes "37%", until the round
                // summary replaces it.
                scoreViews.get(indexOfModel).second.setText(String.format("%d%%", progress));
            }
        });

    }

    @Override
    public void onRoundFinished(final int indexOfModel, final String model,
                                final float timeRoundAvg, final double averageFps,
                                final int top1, final int top5, final int score) {
        Logger.d("DorviZoMarkActivity", "roundFinished() called with: indexOfModel = [" + indexOfModel + "], model = [" + model + "], timeRoundAvg = [" + timeRoundAvg + "], averageFps = [" + averageFps + "], top1 = [" + top1 + "], top5 = [" + top5 + "]");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (wasDestroyed()) return;
                String scoreText = getString(R.string.score_unit, (float) score);
                String description =
                        String.format(Locale.getDefault(), "%s\n%.1ffps\nTop1:%d%%\nTop5:%d%%",
                                scoreText, averageFps, top1, top5);
                scoreViews.get(indexOfModel).second.setText(description);
            }
        });
    }

    @Override
    public void onBenchmarkFinished(final JSONObject result) {
        Logger.d("DorviZoMarkActivity", "benchmarkFinished() called");
        StatisticsReporter.reportBehaviour("ai_bench", "bench_finish");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Saved and uploaded before the destroyed check, so the result is kept even if the
                // screen is gone; the upload has no callback.
                ScoreManager.getInstance().saveResult(result);
                ApiClient.request(AiServerV3.INSTANCE, new ScoresUploadRequest(ScoreManager.getInstance().getReport()));
                if (wasDestroyed()) return;
                // Closes DorviZoStartActivity, so leaving the results screen does not return to
                // the start button.
                sendBroadcast(new Intent("finish_start_bench_activity"));
                startActivity(new Intent(getApplicationContext(), AIResultActivity.class));
                finish();
            }
        });

    }

    @Override
    public void onSafeAbort() {
        Log.d("DorviZoMarkActivity", "onSafeAbort() called");
        // Opens results only if a saved result exists; otherwise the screen just closes.
        if (ScoreManager.getInstance().hasResult()) {
            sendBroadcast(new Intent("finish_start_bench_activity"));
            startActivity(AIResultActivity.createIntent());
        }
        finish();
    }
}
