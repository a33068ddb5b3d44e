/*
 * Stores one event through TrackingCore.addRecordToDbase, passing 1 when it should go out now and
 * 0 otherwise. When sendNow is set, it posts the params to path with a SendResponseCallback that
 * holds the new record id, so the response can be tied to the stored row. Any exception is caught
 * and logged under tag, so a failed store or send never escapes to the thread running this task.
 */
package unnamed;

import android.app.Application;

import com.reyun.tracking.common.ModuleType;

import org.json.JSONObject;

final class RecordSendTask implements Runnable {
    final String eventName;
    final JSONObject params;
    final boolean sendNow;
    final String path;
    final String tag;
    final Application app;

    RecordSendTask(String eventName, JSONObject params, boolean sendNow, String path, String tag, Application app) {
        this.eventName = eventName;
        this.params = params;
        this.sendNow = sendNow;
        this.path = path;
        this.tag = tag;
        this.app = app;
    }

    public void run() {
        try {
            long recordId = TrackingCore.addRecordToDbase(eventName, params, sendNow ? 1 : 0);
            if (sendNow) {
                HttpSender.sendEvent(TrackingCore.context, path, params, new SendResponseCallback(tag, TrackingCore.context, recordId, app), ModuleType.Tracking);
            }
        } catch (Exception exc) {
            Logger.error(tag, "record " + eventName + " not sent: " + exc);
        }
    }
}
