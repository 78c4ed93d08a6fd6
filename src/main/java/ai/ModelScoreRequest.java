/*
 * Looks up model scores by the MD5 key stored in a RankItem. It merges the returned models into
 * that same item and hands the item to an optional callback.
 */
package ai;

import androidx.annotation.NonNull;

import dorvizo.RankItem;

import analytics.ParamKeys;

import reflectutil.Logger;

import org.json.JSONObject;

// 查询模型分数
public class ModelScoreRequest extends server.ServerRequest {

    private func.Callback<RankItem, Void> callback;
    private RankItem result;

    /**
     * result must not be null, because both getParams and onResponse read it without checking.
     */
    public ModelScoreRequest(@NonNull RankItem result, func.Callback<RankItem, Void> callback) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public boolean onResponse(boolean success, JSONObject response) {
        Logger.e("AIServerHelper", "getModelScore ai", success, response == null ? "null" : response.toString());
        if (success && response != null) {
            JSONObject data = response.optJSONObject(ParamKeys.dataKey);
            // On any failure the callback still receives the same RankItem, left unchanged by this
            // request, rather than null.
            if (data != null && response.optInt(ParamKeys.errnoKey, -1) == 0) {
                // optJSONObject yields null when "models" is absent or not an object, and that
                // null is what updateModels receives.
                result.updateModels(data.optJSONObject("models"));
                if (callback != null) {
                    callback.apply(result);
                }
                return true;
            }
        }
        if (callback != null) {
            callback.apply(result);
        }
        return true;
    }

    @Override
    public JSONObject getParams() {
        JSONObject json = new JSONObject();
        try {
            // 需要md5
            json.put("key_md5", result.keyMd5);
        } catch (Throwable e) {
            Logger.logException("AIServerHelper", "getModelScore ai", e);
        }
        return json;
    }

    @Override
    public String getApiName() {
        return "getModelScore";
    }

}
