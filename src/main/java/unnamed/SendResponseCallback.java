package unnamed;

import android.app.Application;
import android.content.Context;

import com.reyun.tracking.common.ModuleType;

import java.util.Collections;

import org.json.JSONObject;

final class SendResponseCallback implements ResponseCallback {
    final String tag;
    final Context context;
    final long recordId;
    final Application app;

    SendResponseCallback(String tag, Context context, long recordId, Application app) {
        this.tag = tag;
        this.context = context;
        this.recordId = recordId;
        this.app = app;
    }

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        TrackingDbManager.getInstance(ModuleType.Tracking).delete(Collections.singletonList(recordId));
        NetworkUtils.saveInterval(response, context);
        Logger.info(tag, "record " + recordId + " sent");
    }

    @Override
    public void onFailure(Throwable t, String response) {
        TrackingDbManager.getInstance(ModuleType.Tracking).markPending(Collections.singletonList(recordId));
        Logger.error(tag, "record " + recordId + " kept: " + t + " " + response);
    }
}
