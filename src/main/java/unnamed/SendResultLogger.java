/*
 * Response callback that only logs: the response JSON on success and the raw response text on
 * failure; the status code and throwable are unused.
 */
package unnamed;

import org.json.JSONObject;

final class SendResultLogger implements ResponseCallback {
    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        // response must be non-null here, since toString is called on it.
        Logger.info("TrackingIO", "==============SEND SUCCESS ========== setAppList" + response.toString());
    }

    @Override
    public void onFailure(Throwable t, String strResponse) {
        Logger.error("TrackingIO", "==============SEND pkgInfo FAILED ========== ," + strResponse);
    }
}
