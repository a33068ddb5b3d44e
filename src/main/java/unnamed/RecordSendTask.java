package unnamed;

import android.app.Application;

import com.reyun.tracking.common.ModuleType;

import org.json.JSONObject;

final class RecordSendTask implements Runnable {
    final String eventName;
    final JSONObject params;
    final boolean saveToDb;
    final String channel;
    final String tag;
    final Application app;

    RecordSendTask(String eventName, JSONObject params, boolean saveToDb, String channel, String tag, Application app) {
        this.eventName = eventName;
        this.params = params;
        this.saveToDb = saveToDb;
        this.channel = channel;
        this.tag = tag;
        this.app = app;
    }

    public void run() {
        try {
            long recordId = TrackingCore.addRecordToDbase(eventName, params, saveToDb ? 1 : 0);
            if (saveToDb) {
                HttpSender.sendEvent(TrackingCore.context, channel, params, new SendResponseCallback(tag, TrackingCore.context, recordId, app), ModuleType.Tracking);
            }
        } catch (Exception exc) {
            Logger.error(tag, "record " + eventName + " not sent: " + exc);
        }
    }
}
