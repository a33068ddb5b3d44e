/*
 * Turns the server time reply into a message for TrackingCore.timeHandler. On success it sends
 * what 2, with obj holding server time minus local time in milliseconds. On failure it sends what
 * 1 with no obj. If timeHandler is null, the reply is dropped.
 */
package unnamed;

import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

final class TimestampCallback implements ResponseCallback {

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        if (TrackingCore.timeHandler == null) {
            return;
        }
        long interval = 0L;
        String time = "";

        try {
            time = response.getString("ts");
        } catch (JSONException e) {
        }

        if (time != "") {
            // For example, ts 2000 against a local clock of 1500 gives 500 in obj.
            interval = Long.parseLong(time) - System.currentTimeMillis();
        }

        Message msg = TrackingCore.timeHandler.obtainMessage();
        msg.obj = interval;
        msg.what = 2;
        TrackingCore.timeHandler.sendMessage(msg);
    }

    @Override
    public void onFailure(Throwable e, String errorResponse) {
        if (TrackingCore.timeHandler == null) {
            return;
        }
        Message msg = TrackingCore.timeHandler.obtainMessage();
        msg.what = 1;

        TrackingCore.timeHandler.sendMessage(msg);
    }
}
