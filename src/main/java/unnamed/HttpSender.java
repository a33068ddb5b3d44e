package unnamed;

import android.content.Context;

import com.reyun.tracking.common.ModuleType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts JSON to the tracking server on the module's worker and answers the callback there.
 */
final class HttpSender {
    static final String SERVER = System.getProperty("tracking.server", "https://tracking.example");

    static void sendEvent(Context context, String path, JSONObject data, ResponseCallback callback, ModuleType type) {
        TrackingWorker.getInstance(type).post(() -> post(path, data, callback));
    }

    static void sendBatch(Context context, String path, JSONObject data, ResponseCallback callback, ModuleType type) {
        sendEvent(context, path, data, callback, type);
    }

    private static void post(String path, JSONObject data, ResponseCallback callback) {
        int code;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/" + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            }
            code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            connection.disconnect();
        } catch (Exception e) {
            callback.onFailure(e, null);
            return;
        }
        if (code / 100 != 2) {
            callback.onFailure(new Exception("HTTP " + code), body);
            return;
        }
        JSONObject response;
        try {
            response = new JSONObject(body);
        } catch (JSONException e) {
            callback.onFailure(e, body);
            return;
        }
        callback.onSuccess(code, response);
    }
}
