/*
 * Uploads a finished benchmark report. It sends the rounded average score, the completion status,
 * the interrupt steps, a fixed resource version and the SoC id when one is present. It also sends
 * one entry per model result with fps, two accuracies, run mode, score and run time. Each numeric
 * score value is rounded to two decimals through roundScore. The response is only logged before
 * the base class handles it.
 */
package ai;

import android.text.TextUtils;

import dorvizo.BenchManager;
import dorvizo.BenchReport;

import com.talrobex.dorvizo.ai.page.data.SingleBenchResult;

import reflectutil.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

// 上传ai成绩
public class ScoresUploadRequest extends server.ServerRequest {

    private BenchReport benchmark;

    public ScoresUploadRequest(BenchReport benchmark) {
        this.benchmark = benchmark;
    }

    /**
     * Rounds to two decimals by formatting and parsing back, so 3.14159 becomes "3.14" and then
     * 3.14. Locale.US keeps a dot as the separator, which parseDouble needs.
     */
    public static double roundScore(double score) {
        // -0.0 also matches this check and comes back as 0.0.
        if (score == 0) {
            return 0;
        }
        return Double.parseDouble(String.format(Locale.US, "%.2f", score));
    }

    @Override
    public boolean onResponse(boolean success, JSONObject response) {
        Logger.e("AIServerHelper", "uploadAiScore", success, response == null ? "null" : response.toString());
        return super.onResponse(success, response);
    }

    @Override
    public JSONObject getParams() {
        JSONObject json = new JSONObject();
        try {
            json.put("total_score", roundScore(benchmark.getAverageScore()));
            json.put("completed_status", benchmark.getCompletedStatus());
            json.put("interrupt_steps", benchmark.getInterruptSteps());
            json.put("resource_version", "3");
            BenchManager benchManager = BenchManager.INSTANCE;
            // The sod_id key is sent only when the raw SoC id is non-empty.
            if (!TextUtils.isEmpty(benchManager.getRawSocIdValue())) {
                json.put("sod_id", benchManager.getRawSocIdValue());
            }

            JSONArray jsonArray = new JSONArray();
            for (SingleBenchResult result : benchmark.getResults()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("model_name", result.getModelName());
                jsonObject.put("fps", roundScore(result.getFps()));
                jsonObject.put("accuracy1", roundScore(result.getP1()));
                jsonObject.put("accuracy2", roundScore(result.getP2()));
                jsonObject.put("run_mode", result.getRunMode());
                jsonObject.put("score", roundScore(result.getScore()));
                jsonObject.put("run_time", roundScore(result.getRunTime()));
                jsonArray.put(jsonObject);
            }
            json.put("models", jsonArray);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Logger.e("AIServerHelper", "上传分数: " + json.toString());
        return json;
    }

    @Override
    public String getApiName() {
        return "uploadScores";
    }

}
