package unnamed;

import com.reyun.tracking.common.ModuleType;

import org.json.JSONObject;

final class BatchResponseCallback implements ResponseCallback {
    final BatchHandler handler;
    final RecordBatch batch;

    BatchResponseCallback(BatchHandler handler, RecordBatch batch) {
        this.handler = handler;
        this.batch = batch;
    }

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        TrackingDbManager.getInstance(ModuleType.Tracking).delete(batch.ids);
        NetworkUtils.saveInterval(response, TrackingCore.context);
        Logger.info("TrackingIO", batch.ids.size() + " records sent");
    }

    @Override
    public void onFailure(Throwable t, String response) {
        TrackingDbManager.getInstance(ModuleType.Tracking).markPending(batch.ids);
        Logger.error("TrackingIO", batch.ids.size() + " records kept: " + t + " " + response);
    }
}
