package com.privilia.ads.sdk;

import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.privilia.ads.sdk.http.CryptHandler;
import com.privilia.ads.sdk.http.HttpClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the ad server for one ad and hands the result to the callback on the main thread.
 */
final class AdRequest {
    private static final HttpClient client = new HttpClient();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    static {
        client.use(new CryptHandler());
        client.setHeader("User-Agent", DeviceInfo.getUserAgent());
    }

    static void request(String adUnitId, int width, int height, AdCallback callback) {
        final String url = Uri.parse(SDK.SERVER).buildUpon().appendEncodedPath("sdk/ad").toString();
        final String body;
        try {
            body = body(adUnitId, width, height).toString();
        } catch (JSONException e) {
            callback.call(null, e);
            return;
        }
        client.postAsync(url, body, (response, e) -> {
            AdResponse adResponse = null;
            Exception error = e;
            if (error == null && response.getCode() != 200) {
                error = new IOException("HTTP " + response.getCode() + ": "
                        + new String(response.getBody(), StandardCharsets.UTF_8));
            } else if (error == null) {
                try {
                    adResponse = new AdResponse(new String(response.getBody(), StandardCharsets.UTF_8));
                } catch (JSONException e1) {
                    error = e1;
                }
            }
            final AdResponse result = adResponse;
            final Exception failure = error;
            handler.post(() -> callback.call(result, failure));
        });
    }

    private static JSONObject body(String adUnitId, int width, int height) throws JSONException {
        JSONObject body = new JSONObject()
                .put("unit_id", adUnitId)
                .put("width", width)
                .put("height", height)
                .put("sdk_version", SDK.VERSION)
                .put("app_name", AppInfo.getName())
                .put("app_bundle", AppInfo.getBundle())
                .put("app_version", AppInfo.getVersion())
                .put("imei", DeviceInfo.getImei())
                .put("imsi", DeviceInfo.getImsi())
                .put("plmn", DeviceInfo.getPlmn())
                .put("android_id", DeviceInfo.getAndroidId())
                .put("model", DeviceInfo.getModel())
                .put("make", DeviceInfo.getMake())
                .put("brand", DeviceInfo.getBrand())
                .put("language", DeviceInfo.getLanguage())
                .put("connection_type", DeviceInfo.getConnectionType())
                .put("mac", DeviceInfo.getMac())
                .put("os", DeviceInfo.getOS())
                .put("os_version", DeviceInfo.getOSVersion())
                .put("screen_width", ScreenInfo.getWidth())
                .put("screen_height", ScreenInfo.getHeight())
                .put("screen_dpi", ScreenInfo.getDPI())
                .put("screen_px_ratio", ScreenInfo.getPxRatio())
                .put("battery", BatteryInfo.getLevel())
                .put("installed_bundles", new JSONArray(AppInfo.getInstalledBundles()));
        Location location = GeoInfo.getLocation();
        if (location != null) {
            body.put("latitude", location.getLatitude()).put("longitude", location.getLongitude());
        }
        float[] acceleration = SensorInfo.getAcceleration();
        if (acceleration != null) {
            body.put("sensor", new JSONArray().put(acceleration[0]).put(acceleration[1]).put(acceleration[2]));
        }
        return body;
    }
}
