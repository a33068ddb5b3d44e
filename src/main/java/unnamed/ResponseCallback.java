package unnamed;

import org.json.JSONObject;

interface ResponseCallback {
    void onSuccess(int statusCode, JSONObject response);

    void onFailure(Throwable t, String response);
}
