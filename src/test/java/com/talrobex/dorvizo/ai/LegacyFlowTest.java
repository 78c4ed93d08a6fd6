/*
 * Runs the older classification screens end to end under Robolectric against a local StubServer,
 * with system properties set so the device reads as one chip or another. A class-wide server,
 * seeded with three other phones' scores, serves the resource zip and the rank API. setUp wipes
 * ai_data, accepts privacy, grants permissions and reports Wi-Fi. runFlow follows start, checking,
 * download, the three-model run, the result list, the rank screen and a second start. Other tests
 * cover a download cut off by destroying its screen, the stop dialog, and a rank load that fails
 * and then succeeds.
 */
package com.talrobex.dorvizo.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrobex.dorvizo.App;
import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.ai.data.ScoreManager;
import com.talrobex.dorvizo.ai.model.ModelManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import analytics.AiServerV3;
import app.device.FileUtil;
import app.device.PrivacyUtil;
import dorvizo.BenchManager;
import download.Downloader;
import stubserver.ResourceZips;
import stubserver.StubServer;

/**
 * The legacy screens with the phone presented as each classifier's chip: start, check, download
 * from the stand-in server, the classification run through the native stand-ins, the result and
 * the rank; the stop dialog; a rank load that fails and is retried.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyFlowTest {

    /**
     * The number of images in the generated resource zip; runFlow expects ModelManager to list
     * exactly that many.
     */
    private static final int IMAGES = ResourceZips.LEGACY_IMAGES;

    /**
     * Shared by every test; rankLoadFailsAndIsRetried replaces it with a new server on the same
     * port.
     */
    private static StubServer server;
    private static Path external;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; baseUrl and port() then report the one chosen.
        server = StubServer.start(0);
        // Read once, when analytics.UrlConfig loads.
        System.setProperty("dorvizo.server", server.baseUrl());
        // Seeds the rank list before any test reads it.
        serve();
        // One external files dir for every test, since ModelManager.ROOT_DIR is fixed once.
        external = Files.createTempDirectory("legacy-external");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Fails fast when the URL was fixed to another server, since no test here could then reach
        // this one.
        assertTrue("analytics.UrlConfig was loaded before this class set dorvizo.server; run it in a JVM of its own",
                AiServerV3.INSTANCE.getUrl().startsWith(server.baseUrl()));
        // BenchManager picks its tasks once per JVM: it is built for the host before any test here
        // presents a chip (the rank and upload requests read it).
        BenchManager.INSTANCE.getSocId();
        // Set in every setUp because Robolectric resets shadow state between tests.
        ShadowEnvironment.setExternalStoragePublicDirectory(external);
        // Clearing ai_data makes each test start with no unpacked resource and no leftover zip.
        FileUtil.INSTANCE.deleteRecursively(App.instance.getExternalFilesDir("ai_data"));
        PrivacyUtil.INSTANCE.acceptAiPrivacy();
        shadowOf(App.instance).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Wi-Fi by default; runFlow switches to mobile data only when asked.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @Test
    public void flowOnKirin970() throws Exception {
        runFlow("kirin970", "kirin970", false);
    }

    @Test
    public void flowOnKirin980() throws Exception {
        runFlow("kirin980", "kirin980", false);
    }

    @Test
    public void flowOnMediaTek() throws Exception {
        runFlow("mt6885", "mt6885", false);
    }

    @Test
    public void flowOnQualcommOverMobileData() throws Exception {
        // The only case over mobile data, where the checking screen first shows a confirmation
        // dialog.
        runFlow("kona", "qcom", true);
    }

    @Test
    public void aDownloadEndsWithTheCheckingScreen() throws Exception {
        present("kona", "qcom");
        CompletableFuture<Void> asked = new CompletableFuture<>();
        CompletableFuture<Void> answer = new CompletableFuture<>();
        // The resource maker blocks inside the server: it completes asked when the zip is
        // requested, then waits on answer, which holds the download open while the screen is
        // destroyed.
        server.setResourceMaker(name -> {
            asked.complete(null);
            answer.join();
            return new ResourceZips().make(name);
        });
        try {
            ActivityController<AICheckingActivity> controller = Robolectric.buildActivity(AICheckingActivity.class, AICheckingActivity.createIntent());
            AICheckingActivity check = controller.get();
            // The screen's own listener is kept and wrapped, so the screen still gets every
            // callback while end records how the download finished.
            Downloader.DownloadListener screen = check.downloadListener;
            CompletableFuture<Throwable> end = new CompletableFuture<>();
            check.downloadListener = new Downloader.DownloadListener() {
                @Override public void onStart() { screen.onStart(); }
                @Override public void onProgress(float progress) { screen.onProgress(progress); }
                @Override public void onDone() { screen.onDone(); end.complete(null); }
                @Override public void onError(Throwable e) { screen.onError(e); end.complete(e); }
            };
            // The wrapper is installed before setup, so it is in place before the screen's
            // lifecycle starts.
            controller.setup();
            waitUntil(asked::isDone, 30_000);
            // destroyed (not by the exit dialog) while the zip downloads: nothing is installed for it
            controller.pause().stop().destroy();
            answer.complete(null);
            // The server is released only after destroy, so the download must notice the destroy
            // by itself and end with DownloadAbortedException rather than onDone.
            assertTrue(end.get(30, TimeUnit.SECONDS) instanceof Downloader.DownloadAbortedException);
        } finally {
            // The finally block frees the blocked server thread even if an assertion failed, and
            // puts back a plain ResourceZips maker for later tests.
            answer.complete(null);
            server.setResourceMaker(new ResourceZips());
        }
    }

    @Test
    public void stopDialogEndsTheRunWithoutAResult() throws Exception {
        present("kona", "qcom");
        install();
        // The first model's ground truth becomes a pipe: the run waits at its start until the test
        // has answered the stop dialog and writes the file.
        File truth = new File(ModelManager.ROOT_DIR, "val_dlc.txt");
        // The content is kept so it can be written into the pipe later.
        byte[] truthText = Files.readAllBytes(truth.toPath());
        assertTrue(truth.delete());
        // A reader that opens a FIFO blocks until a writer opens it, which holds the run at its
        // first model; mkfifo needs a Unix-like host.
        assertEquals(0, new ProcessBuilder("mkfifo", truth.getPath()).start().waitFor());
        DorviZoMarkActivity run = Robolectric.buildActivity(DorviZoMarkActivity.class, DorviZoMarkActivity.createIntent()).setup().get();
        run.findViewById(R.id.toggle).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(run.getString(R.string.ai_stop_bench_or_not), ((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString());
        // As this test expects, the left button confirms stopping; only then is the pipe written,
        // so the run resumes already stopped.
        dialog.findViewById(R.id.btn_left).performClick();
        try (FileOutputStream out = new FileOutputStream(truth)) {
            out.write(truthText);
        }
        // The stopped run must close without storing a score, starting another screen or filling
        // in the first model's score text.
        waitUntil(run::isFinishing, 30_000);
        assertFalse(ScoreManager.getInstance().hasResult());
        assertNull(shadowOf(run).getNextStartedActivity());
        assertEquals("", ((TextView) run.findViewById(R.id.inception_score)).getText().toString());
    }

    @Test
    public void rankLoadFailsAndIsRetried() throws Exception {
        // A stored score of 1234 gives the rank screen something to show while the list cannot
        // load.
        ScoreManager.getInstance().saveResult(new JSONObject().put("score", 1234).put("models", new JSONArray()));
        int port = server.port();
        // Stopping the server makes the rank request fail; the port is kept so the server can come
        // back on it.
        server.stop();
        AIRankActivity rank = Robolectric.buildActivity(AIRankActivity.class, AIRankActivity.createIntent(0, 0)).setup().get();
        TextView loadingText = rank.findViewById(R.id.tv_loading);
        waitUntil(() -> loadingText.getText().toString().equals(rank.getString(R.string.ai_checking_failed)), 30_000);
        assertEquals(View.GONE, rank.findViewById(R.id.recycle_view).getVisibility());
        assertTrue(((TextView) rank.findViewById(R.id.tv_score)).getText().toString().startsWith("1234"));

        // Restarting on the same port keeps valid the URL that analytics.UrlConfig read once;
        // serve uploads the three phones again to the new server.
        server = StubServer.start(port);
        serve();
        // Tapping the loading view retries; the text switches to loading at once, before any
        // answer.
        rank.findViewById(R.id.view_loading).performClick();
        assertEquals(rank.getString(R.string.loading), loadingText.getText().toString());
        waitUntil(() -> rank.findViewById(R.id.recycle_view).getVisibility() == View.VISIBLE, 30_000);
        assertEquals(View.GONE, rank.findViewById(R.id.view_loading).getVisibility());
        // Three rows: the phones seeded by serve.
        assertEquals(3, ((RecyclerView) rank.findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        // 1234 ranks behind Phone A and ahead of Phone B and C: two of three.
        assertEquals(rank.getString(R.string.ai_rank_desc_normal, 2, 66), ((TextView) rank.findViewById(R.id.tv_desc)).getText().toString());
    }

    private void runFlow(String platform, String hardware, boolean mobileData) throws Exception {
        present(platform, hardware);
        if (mobileData) {
            network(ConnectivityManager.TYPE_MOBILE);
        }
        // The start screen shows the market name that App reports.
        DorviZoStartActivity start = Robolectric.buildActivity(DorviZoStartActivity.class).setup().get();
        assertEquals(App.instance.getMarketName(), ((TextView) start.findViewById(R.id.tv_device_name)).getText().toString());
        start.findViewById(R.id.btn_start_bench).performClick();
        // The checking screen is built from the intent the start screen fired, as the system would
        // do.
        Intent checking = shadowOf(start).getNextStartedActivity();
        assertEquals(AICheckingActivity.class.getName(), checking.getComponent().getClassName());

        AICheckingActivity check = Robolectric.buildActivity(AICheckingActivity.class, checking).setup().get();
        if (mobileData) {
            // On mobile data the check asks before downloading; the right button continues.
            waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30_000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(check.getString(R.string.dialog_tip), ((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString());
            dialog.findViewById(R.id.btn_right).performClick();
        }
        // The checking screen downloads and unpacks the zip, then starts the run screen and
        // finishes itself.
        Intent mark = waitForStart(check, DorviZoMarkActivity.class, 30_000);
        assertTrue(check.isFinishing());
        assertTrue(new File(ModelManager.ROOT_DIR, "val.txt").isFile());
        assertEquals(IMAGES, ModelManager.getInstance().getImagePaths().size());
        // The worker deletes the zip after it posts the start, so the start can be seen first.
        waitUntil(() -> !new File(App.instance.getExternalFilesDir("ai_data"), "resource.zip").exists(), 30_000);

        DorviZoMarkActivity run = Robolectric.buildActivity(DorviZoMarkActivity.class, mark).setup().get();
        // The run classifies every image with each of the three models, hence the longer timeout.
        Intent result = waitForStart(run, AIResultActivity.class, 120_000);
        // idle() runs what was posted, including the finish broadcast that closes the start
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the finish broadcast closes the start screen", start.isFinishing());
        for (int id : new int[] {R.id.inception_score, R.id.resnet_score, R.id.vgg16_score}) {
            String text = ((TextView) run.findViewById(id)).getText().toString();
            assertTrue(text, text.contains("fps") && text.contains("Top1:") && text.contains("Top5:"));
        }
        // The last image's labels, its true class first.
        List<String> truth = Files.readAllLines(new File(ModelManager.ROOT_DIR, "val.txt").toPath());
        String lastTruth = truth.get(truth.size() - 1);
        String solutionText = ((TextView) run.findViewById(R.id.possible_solution)).getText().toString();
        // The labels text lists ranked guesses as "1. …\n2. …"; the first must be the text after
        // the first space of val.txt's last line.
        assertTrue(solutionText, solutionText.startsWith("1. " + lastTruth.substring(lastTruth.indexOf(' ') + 1) + "\n2. "));

        // The classifiers read the images: every model gets the encoded classes right.
        JSONObject stored = ScoreManager.getInstance().getResult();
        JSONArray models = stored.getJSONArray("models");
        // Three models, one for each score view checked above.
        assertEquals(3, models.length());
        for (int i = 0; i < models.length(); i++) {
            JSONObject model = models.getJSONObject(i);
            assertEquals(model.toString(), 100, model.getInt("top1"));
            assertEquals(100, model.getInt("top5"));
            assertTrue(model.getDouble("fps") > 0);
            assertTrue(model.getInt("score") > 0);
        }
        assertTrue(ScoreManager.getInstance().score > 0);

        // The upload reaches the server before the rank list is asked for.
        waitForMyRankRow(ScoreManager.getInstance().score);

        AIResultActivity resultScreen = Robolectric.buildActivity(AIResultActivity.class, result).setup().get();
        RecyclerView list = resultScreen.findViewById(R.id.recycle_view);
        assertEquals(4, list.getAdapter().getItemCount());
        // Ahead of two of the three other phones: the text for 60 % and more (third, not second, when an
        // earlier run of this phone scored higher).
        waitUntil(() -> rankDesc(resultScreen).length() > 0, 30_000);
        String desc = rankDesc(resultScreen);
        assertTrue(desc, desc.equals(resultScreen.getString(R.string.ai_rank_desc_normal, 2, 66))
                || desc.equals(resultScreen.getString(R.string.ai_rank_desc_normal, 3, 66)));
        resultScreen.findViewById(R.id.btn_rank).performClick();
        Intent rankIntent = shadowOf(resultScreen).getNextStartedActivity();
        assertEquals(AIRankActivity.class.getName(), rankIntent.getComponent().getClassName());

        AIRankActivity rank = Robolectric.buildActivity(AIRankActivity.class, rankIntent).setup().get();
        RecyclerView rankList = rank.findViewById(R.id.recycle_view);
        waitUntil(() -> rankList.getVisibility() == View.VISIBLE, 30_000);
        assertTrue(rankList.getAdapter().getItemCount() >= 1);
        assertTrue(((TextView) rank.findViewById(R.id.tv_score)).getText().toString()
                .startsWith(String.valueOf(ScoreManager.getInstance().score)));
        // At least four: the three seeded phones and this one.
        assertTrue(rankList.getAdapter().getItemCount() >= 4);
        assertTrue(((TextView) rank.findViewById(R.id.tv_desc)).getText().toString().startsWith("Ranked No."));

        // A stored result sends the start screen straight to the result screen.
        DorviZoStartActivity again = Robolectric.buildActivity(DorviZoStartActivity.class).setup().get();
        // The start screen finishes at once and starts the result screen.
        assertTrue(again.isFinishing());
        assertEquals(AIResultActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** The text under the total on the result screen's first row. */
    private static String rankDesc(Activity resultScreen) {
        // tv_desc is looked up inside btn_rank's view, since the first row carries both.
        return ((TextView) resultScreen.findViewById(R.id.btn_rank).findViewById(R.id.tv_desc)).getText().toString();
    }

    /** Other phones on the rank list: one far ahead and two behind (the server makes the resource zip). */
    private static void serve() throws IOException {
        upload("Phone A", 10_000_000);
        upload("Phone B", 10);
        upload("Phone C", 20);
    }

    /** Stores a score for another phone, as that phone's app would. */
    private static void upload(String model, double score) throws IOException {
        // Posts the uploadScores request body the server's API handles, with the token query and
        // an empty models list.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/intfAiV3/index?token=test").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // score is a double, so string concatenation sends 10 as 10.0.
        String body = "{\"api\":\"uploadScores\",\"model\":\"" + model + "\",\"brand\":\"test\",\"chip\":\"test\","
                + "\"params\":{\"total_score\":" + score + ",\"completed_status\":1,\"interrupt_steps\":0,"
                + "\"resource_version\":\"3\",\"models\":[]}}";
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // A status other than 200 fails the caller; reading and closing the response ends the
        // exchange.
        assertEquals(200, connection.getResponseCode());
        connection.getInputStream().close();
    }

    private static void present(String platform, String hardware) {
        // As the test names show, these overrides decide which chip the app sees; every case
        // reports the arm64-v8a ABI.
        ShadowSystemProperties.override("ro.board.platform", platform);
        ShadowSystemProperties.override("ro.hardware", hardware);
        ShadowSystemProperties.override("ro.product.cpu.abi", "arm64-v8a");
    }

    private static void network(int type) {
        // Replaces the active network info with a connected one of the given type, Wi-Fi or
        // mobile.
        ConnectivityManager cm = (ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    private static void install() throws IOException {
        // Writes the same resource zip the server would serve and unpacks it in place, so the test
        // needs no download.
        File zip = new File(App.instance.getExternalFilesDir("ai_data"), "test.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(new ResourceZips().make(AICheckingActivity.RESOURCE_NAME));
        }
        assertTrue(FileUtil.INSTANCE.unzip(zip, App.instance.getExternalFilesDir("ai_data")));
        assertTrue(zip.delete());
    }

    private static Intent waitForStart(Activity activity, Class<?> next, long timeoutMs) {
        // peek leaves the intent queued, and the following get removes it, so each intent is
        // consumed once.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, timeoutMs);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Asks the server's rank list until this phone's row shows the score. */
    private static void waitForMyRankRow(int score) {
        // One-element arrays let the callback lambda set values that the loop reads.
        final boolean[] found = {false};
        long end = System.currentTimeMillis() + 30_000;
        while (!found[0]) {
            final boolean[] answered = {false};
            // Each round sends one RankListRequest and waits for its callback before checking the
            // result.
            api.ApiClient.request(AiServerV3.INSTANCE, new ai.RankListRequest(1, summary -> {
                if (summary != null) {
                    for (dorvizo.RankItem item : summary.getRankList()) {
                        // The row holds this phone's best upload.
                        found[0] |= item.isMine() && item.getScore() >= score;
                    }
                }
                answered[0] = true;
                return null;
            }));
            waitUntil(() -> answered[0], 30_000);
            // The deadline is checked only after an answer, so a slow answer can push past 30 s by
            // up to the inner wait.
            if (System.currentTimeMillis() > end) {
                fail("no rank row with score " + score);
            }
        }
    }

    /** Runs the main looper's tasks one at a time (the run keeps posting) until the condition holds. */
    private static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // runOneTask is used instead of idle because the run keeps posting new tasks, so the
            // condition is rechecked after each one; with nothing queued, the loop sleeps 5 ms so
            // background threads can progress.
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // waitUntil declares no checked exceptions, so an interruption becomes an
                    // assertion failure.
                    throw new AssertionError(e);
                }
            }
        }
    }
}
