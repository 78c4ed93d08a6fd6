package com.talrobex.dorvizo.ai.bench;

import org.json.JSONObject;

/**
 * BenchRunner's reports. All but onSafeAbort come on the runner's thread.
 */
public interface BenchListener {

    /**
     * One image classified: progress is the percentage of this model's images done, solutions the
     * classifier's labels, one per line.
     */
    void onFrameFinished(int indexOfModel, int indexOfImage, int progress, String solutions);

    /**
     * One model done over all images: average milliseconds per image, images per second, Top1 and
     * Top5 in percent, and the model's score.
     */
    void onRoundFinished(int indexOfModel, String model, float timeRoundAvg, double averageFps,
                         int top1, int top5, int score);

    /**
     * Every model done; the result is what ScoreManager stores.
     */
    void onBenchmarkFinished(JSONObject result);

    /**
     * The run stopped because the running flag was cleared; comes on the main thread.
     */
    void onSafeAbort();
}
