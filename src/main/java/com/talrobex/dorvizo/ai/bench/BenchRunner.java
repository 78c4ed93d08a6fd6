/*
 * Runs each model from ClassifierManager over every image path from ModelManager on a thread of
 * its own. For each image it times readImage plus runModel and checks the returned labels against
 * a ground-truth map for that model. Progress per image and a result per model go to the
 * BenchListener as they finish. Each model's JSON entry is gathered into a models array, and the
 * counts and nanoseconds summed over all models give the final result object. The shared running
 * flag is polled before each image; once it is cleared, the loaded model is unloaded and
 * onSafeAbort is posted instead of a result.
 */
package com.talrobex.dorvizo.ai.bench;

import android.os.Handler;
import android.os.Looper;

import com.talrobex.dorvizo.ai.classifier.ClassifierManager;
import com.talrobex.dorvizo.ai.classifier.ImageClassifier;
import com.talrobex.dorvizo.ai.model.ModelManager;
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import reflectutil.Logger;

/**
 * The classification run: every model of ClassifierManager over every image of ModelManager, on a
 * thread of its own. An image counts for Top1 when the classifier's first label is the one its
 * ground-truth file gives, and for Top5 when that label is among the first five. Scores use the
 * app's object classification formula (SingleBenchResult).
 */
public class BenchRunner implements Runnable {

    /**
     * Owned by the caller, which clears it to stop the run; this class only reads it and never
     * sets it.
     */
    private final AtomicBoolean running;
    private final BenchListener listener;

    private BenchRunner(AtomicBoolean running, BenchListener listener) {
        this.running = running;
        this.listener = listener;
    }

    /**
     * Clearing running stops the run before the next image.
     */
    public static BenchRunner create(AtomicBoolean running, BenchListener listener) {
        return new BenchRunner(running, listener);
    }

    public void start() {
        // start returns at once and keeps no reference to the thread, so clearing the flag is the
        // only way to stop it.
        new Thread(this, "classify-bench").start();
    }

    @Override
    public void run() {
        List<String> models = ClassifierManager.getInstance().getModelNames();
        List<String> images = ModelManager.getInstance().getImagePaths();
        JSONArray modelResults = new JSONArray();
        int allTop1 = 0;
        int allTop5 = 0;
        int allFrames = 0;
        long allNanos = 0;
        for (int i = 0; i < models.size(); i++) {
            String model = models.get(i);
            // The index i is passed to the classifier (the MTK classifier uses it as its group
            // id). The ground truth is read before loading, and an unreadable file just gives an
            // empty map, so no image counts for Top1 or Top5.
            ImageClassifier classifier = ClassifierManager.getInstance().createClassifier(model, i);
            Map<String, String> truth = readTruth(classifier.getValFile());
            classifier.loadModel();
            int top1 = 0;
            int top5 = 0;
            long nanos = 0;
            for (int j = 0; j < images.size(); j++) {
                // Checked only at the top of each image, so an image already being classified
                // finishes first. Unloading before the post means no model is left loaded when
                // onSafeAbort runs.
                if (!running.get()) {
                    classifier.unloadModel();
                    abort();
                    return;
                }
                // Only readImage and runModel are timed; label parsing, scoring and the listener
                // call fall outside nanos.
                long start = System.nanoTime();
                classifier.readImage(images.get(j));
                String solutions = classifier.runModel();
                nanos += System.nanoTime() - start;
                List<String> labels = lines(solutions);
                // Keys are bare file names, so the image's folder is ignored. An image missing
                // from the truth file gives null, which matches no label and counts for neither
                // Top1 nor Top5.
                String expected = truth.get(new File(images.get(j)).getName());
                if (!labels.isEmpty() && labels.get(0).equals(expected)) {
                    top1++;
                }
                // Only the first five labels are checked: with labels a to f and expected f, both
                // Top1 and Top5 miss. With fewer than five labels, all of them are checked.
                if (labels.subList(0, Math.min(5, labels.size())).contains(expected)) {
                    top5++;
                }
                // Integer progress: with 3 images, j = 0, 1, 2 gives 33, 66, 100.
                listener.onFrameFinished(i, j, (j + 1) * 100 / images.size(), solutions);
            }
            classifier.unloadModel();
            SingleBenchResult round = score(images.size(), nanos, top1, top5);
            // Milliseconds per image: 150,000,000 ns over 3 images gives 50.0. max(1, …) keeps an
            // empty image list from dividing by zero.
            float timeRoundAvg = nanos / 1e6f / Math.max(1, images.size());
            // p1 and p2 are fractions, so 7 right out of 10 gives 0.7, reported as 70.
            int top1Percent = Math.round(round.getP1() * 100);
            int top5Percent = Math.round(round.getP2() * 100);
            int roundScore = Math.round(round.getScore());
            Logger.log("BenchRunner", model + ": " + round.getFps() + " fps, top1 " + top1 + ", top5 " + top5);
            try {
                modelResults.put(new JSONObject().put("name", model).put("score", roundScore)
                        .put("fps", round.getFps()).put("top1", top1Percent).put("top5", top5Percent)
                        .put("time", timeRoundAvg));
            } catch (JSONException e) {
                // JSONException is checked; rethrowing it unchecked ends the thread instead of
                // reporting a partial round.
                throw new IllegalStateException(e);
            }
            listener.onRoundFinished(i, model, timeRoundAvg, round.getFps(), top1Percent, top5Percent, roundScore);
            // Raw counts and nanoseconds are summed rather than per-model percentages, so each
            // model weighs in by its image count.
            allTop1 += top1;
            allTop5 += top5;
            allFrames += images.size();
            allNanos += nanos;
        }
        SingleBenchResult total = score(allFrames, allNanos, allTop1, allTop5);
        JSONObject result = new JSONObject();
        try {
            result.put("score", Math.round(total.getScore()));
            result.put("fps", total.getFps());
            result.put("top1", Math.round(total.getP1() * 100));
            result.put("top5", Math.round(total.getP2() * 100));
            // Seconds of timed classification only; model loads and unloads are not included.
            result.put("run_time", allNanos / 1e9);
            result.put("models", modelResults);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onBenchmarkFinished(result);
    }

    /**
     * Posted to the main looper, so onSafeAbort runs on the main thread after this thread has
     * returned.
     */
    private void abort() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSafeAbort();
            }
        });
    }

    /**
     * frames images in nanos nanoseconds, top1 and top5 of them right, scored as a classifier
     * result (p1 and p2 as fractions).
     */
    private static SingleBenchResult score(int frames, long nanos, int top1, int top5) {
        SingleBenchResult result = new SingleBenchResult(SingleBenchResult.NAME_CLASSIFIER);
        // With no frames or no time, no setter and no calculateScore runs, so the result keeps
        // SingleBenchResult's initial values and nothing divides by zero. Example: 30 frames in
        // 1.5e9 ns give 20 fps.
        if (frames > 0 && nanos > 0) {
            result.setFps((float) (frames / (nanos / 1e9)));
            result.setP1((float) top1 / frames);
            result.setP2((float) top5 / frames);
            result.setRunTime((float) (nanos / 1e9));
            result.calculateScore();
        }
        return result;
    }

    /**
     * Image file name to expected label, from lines "&lt;image file name&gt; &lt;label&gt;".
     */
    private static Map<String, String> readTruth(String valFile) {
        Map<String, String> truth = new HashMap<>();
        for (String line : lines(ImageClassifier.readFile(valFile))) {
            // Lines are already trimmed, so only lines with no space at all are skipped. The split
            // is at the first space, so "cat_01.jpg tabby cat" maps cat_01.jpg to "tabby cat"; a
            // repeated file name keeps its last line.
            int space = line.indexOf(' ');
            if (space > 0) {
                truth.put(line.substring(0, space), line.substring(space + 1).trim());
            }
        }
        return truth;
    }

    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        if (text != null) {
            // Trimming also drops a trailing \r, so CRLF files compare equal. Blank lines are
            // dropped, so label positions count non-blank lines only, and null text gives an empty
            // list.
            for (String line : text.split("\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }
}
