/*
 * Asks the server for the download address of a named AI resource and passes the address, or null,
 * to an optional callback.
 */
package ai;

import analytics.ParamKeys;

import reflectutil.Logger;

import org.json.JSONObject;

// 获取ai模型下载地址
public class AiResourceRequest extends server.ServerRequest {

    private func.Callback<String, Void> callback;
    String resourceName;

    public AiResourceRequest(String resourceName, func.Callback<String, Void> callback) {
        this.callback = callback;
        this.resourceName = resourceName;
    }

    /**
     * The callback gets the data object's resUrl only when the call succeeded, errno is 0 and data
     * is present. Any other case falls through to a single null callback, and true is returned on
     * every path.
     */
    @Override
    public boolean onResponse(boolean success, JSONObject response) {
        Logger.e("AIServerHelper", "getAiResource", success, response == null ? "null" : response.toString());
        if (success && response != null) {
            // A missing errno defaults to -1, so it counts as a failure.
            if (response.optInt(ParamKeys.errnoKey, -1) == 0) {
                JSONObject data = response.optJSONObject(ParamKeys.dataKey);
                if (data != null && callback != null) {
                    callback.apply(data.optString("resUrl"));
                    return true;
                }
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
            json.put("resource_name", resourceName);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String getApiName() {
        return "getResource";
    }

}
