package com.talrobex.dorvizo.ai.data;

import android.text.TextUtils;

import com.talrobex.dorvizo.ai.page.data.SingleBenchResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

import ai.RankListRequest;
import dorvizo.BenchReport;
import dorvizo.RankSummary;
import func.Callback;
import prefs.PrefsStore;

/**
 * The stored result of the classification run (BenchRunner's JSON: "score", "fps", "top1", "top5",
 * "run_time" and one entry per model in "models"), kept in the preferences.
 */
public class ScoreManager {

    private static final String KEY_RESULT = "key_classify_result";
    private static final String FILE = "ai_bench";
    private static final ScoreManager INSTANCE = new ScoreManager();

    /**
     * Total score of the stored result, 0 without one; read again on every getInstance.
     */
    public int score;

    public static ScoreManager getInstance() {
        INSTANCE.score = INSTANCE.getResult().optInt("score");
        return INSTANCE;
    }

    public boolean hasResult() {
        return !TextUtils.isEmpty(PrefsStore.getString(KEY_RESULT, "", FILE));
    }

    public void saveResult(JSONObject result) {
        PrefsStore.putString(KEY_RESULT, result.toString(), FILE);
        score = result.optInt("score");
    }

    /**
     * The stored result, or an empty object without one.
     */
    public JSONObject getResult() {
        String json = PrefsStore.getString(KEY_RESULT, "", FILE);
        try {
            return TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The stored result as a score upload: the run is the app's object classification bench, so
     * it is sent as one classifier result.
     */
    public BenchReport getReport() {
        JSONObject result = getResult();
        SingleBenchResult classifier = new SingleBenchResult(SingleBenchResult.NAME_CLASSIFIER);
        classifier.setFps((float) result.optDouble("fps", 0));
        classifier.setP1((float) result.optDouble("top1", 0) / 100f);
        classifier.setP2((float) result.optDouble("top5", 0) / 100f);
        classifier.setRunTime((float) result.optDouble("run_time", 0));
        classifier.setScore(result.optInt("score"));
        BenchReport report = new BenchReport();
        report.setAverageScore(classifier.getScore());
        report.setCompletedStatus(result.length() > 0 ? 1 : 0);
        report.setResults(Collections.singletonList(classifier));
        return report;
    }

    /**
     * The rank list by phone model, ranking this result's score (RankListRequest alone sends the
     * score of the five-task benchmark).
     */
    public RankListRequest rankRequest(Callback<RankSummary, Void> callback) {
        return new RankListRequest(1, callback) {
            @Override
            public JSONObject getParams() {
                JSONObject params = super.getParams();
                try {
                    params.put("myScore", score);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return params;
            }
        };
    }

    /**
     * A classifier's answer, one label per line, as a numbered list: "a\nb\n" becomes "1. a\n2. b".
     */
    public static String formatSolution(String solutions) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String label : TextUtils.isEmpty(solutions) ? new String[0] : solutions.split("\n")) {
            if (label.trim().isEmpty()) continue;
            if (n > 0) sb.append('\n');
            sb.append(++n).append(". ").append(label.trim());
        }
        return sb.toString();
    }
}
