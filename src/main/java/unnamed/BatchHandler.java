/*
 * Runs on its looper's thread. Each message carries a RecordBatch whose records are wrapped in a
 * JSON body with from and data fields. The body is posted to receive/batch with a
 * BatchResponseCallback that holds both this handler and the batch, so the response can be tied to
 * the records sent.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.reyun.tracking.common.ModuleType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BatchHandler extends Handler{
    BatchHandler(Looper looper) {
        super(looper);
    }

    public void handleMessage(Message msg) {
        RecordBatch batch = (RecordBatch)msg.obj;
        JSONObject batchData = new JSONObject();

        try {
            batchData.put("from", "tkio");
            // If building the JSON fails, the exception is only printed and the partly filled
            // object is still sent.
            batchData.put("data", new JSONArray(batch.records));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BatchResponseCallback callback = new BatchResponseCallback(this, batch);
        HttpSender.sendBatch(TrackingCore.context, "receive/batch", batchData, callback, ModuleType.Tracking);
    }
}
