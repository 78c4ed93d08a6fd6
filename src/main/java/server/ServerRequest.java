package server;

import org.json.JSONObject;

/**
 * One call to an API of the app's server, sent by {@link api.ApiClient#request}: the API's name and
 * its params go out, the parsed answer comes back to {@link #onResponse}.
 */
public abstract class ServerRequest {

    public abstract JSONObject getParams();

    public abstract String getApiName();

    /**
     * success is false, and response null, when there was no connection, an HTTP error or a body
     * that is no JSON object; the answer's errno is left to the request to judge.
     */
    public boolean onResponse(boolean success, JSONObject response) {
        return true;
    }
}
