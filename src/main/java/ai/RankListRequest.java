/*
 * Fetches a ranking list of the given type. It sends the device's chip platform and the locally
 * computed average score, then delivers a RankSummary built from the response data. On any
 * failure, including a missing data object or a non-zero errno, it delivers null instead.
 */
package ai;

import dorvizo.BenchManager;
import dorvizo.RankSummary;

import app.device.DeviceUtil;

import analytics.ParamKeys;

import reflectutil.Logger;

import org.json.JSONObject;

// 获取排行榜
public class RankListRequest extends server.ServerRequest {

    private func.Callback<RankSummary, Void> callback;
    private int rankType;

    public RankListRequest(int rankType, func.Callback<RankSummary, Void> callback) {
        this.callback = callback;
        this.rankType = rankType;
    }

    @Override
    public boolean onResponse(boolean success, JSONObject response) {
        Logger.e("AIServerHelper", "getRankList ai", success, response == null ? "null" : response.toString());
        if (success && response != null) {
            JSONObject data = response.optJSONObject(ParamKeys.dataKey);
            // errno defaults to -1 when absent, so a response without it is treated as a failure.
            if (data != null && response.optInt(ParamKeys.errnoKey, -1) == 0) {
                RankSummary rankSummary = new RankSummary(data);
                if (callback != null) {
                    callback.apply(rankSummary);
                }
                return true;
            }
        }
        if (callback != null) {
            callback.apply(null);
        }
        return true;
    }

    @Override
    public JSONObject getParams() {
        JSONObject json = new JSONObject();
        try {
            json.put("chip", DeviceUtil.INSTANCE.getPlatform());
            // The average is computed each time the parameters are built, so it reflects the
            // results held by BenchManager at that moment.
            json.put("myScore", BenchManager.INSTANCE.computeAverageScore());
            json.put("rankType", rankType);
        } catch (Throwable e) {
            // An exception stops the remaining puts, so the request may go out partial. For
            // example, if getPlatform throws, myScore and rankType are both missing.
            Logger.logException("AIServerHelper", "getRankList ai", e);
        }
        return json;
    }

    @Override
    public String getApiName() {
        return "getRankList";
    }

}
