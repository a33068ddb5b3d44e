package com.privilia.ads.sdk;

import android.net.Uri;

import com.privilia.ads.sdk.http.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad as the server describes it, and the reports that go to its trackers.
 */
final class AdResponse {
    private static final HttpClient client = new HttpClient();

    private final JSONObject json;

    AdResponse(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    JSONObject getJSON() {
        return json;
    }

    boolean isHtmlUrl() {
        return !getHtmlUrl().isEmpty();
    }

    String getHtmlUrl() {
        return string("html_url");
    }

    String getHtml() {
        return string("html");
    }

    String getJsUrl() {
        return string("js_url");
    }

    String getJsPath() {
        return string("js_path");
    }

    String getJsParams() {
        return string("js_params");
    }

    int getAction() {
        return json.optInt("action");
    }

    String getTargetUrl() {
        return string("target_url");
    }

    String getDeepLinkUrl() {
        return string("deeplink_url");
    }

    String getPackageName() {
        return string("package_name");
    }

    int getVersionCode() {
        return json.optInt("version_code");
    }

    String[] getPreloads() {
        return strings("preloads");
    }

    int getOrientation() {
        return json.optInt("orientation", -1);
    }

    boolean hasVideo() {
        return json.optBoolean("video");
    }

    int getBannerRefreshIntervalAfterSeconds() {
        return json.optInt("banner_refresh_interval_after_seconds");
    }

    static String macroReplace(String url, Map<String, String> macros) {
        if (macros == null) {
            return url;
        }
        for (Map.Entry<String, String> macro : macros.entrySet()) {
            url = url.replace(macro.getKey(), macro.getValue());
        }
        return url;
    }

    void impressionTrackReport(Map<String, String> macros) {
        report("impression_trackers", macros);
    }

    void clickTrackReport(Map<String, String> macros) {
        report("click_trackers", macros);
    }

    void trackReport(String key) {
        report(key, null);
    }

    void videoTrackReport(String key, VideoController.Metadata metadata) {
        Map<String, String> macros = null;
        if (metadata != null) {
            macros = new HashMap<>();
            macros.put("{xy_sdk_video_current_time}", Double.toString(metadata.getCurrentTime()));
            macros.put("{xy_sdk_video_duration}", Double.toString(metadata.getDuration()));
            macros.put("{xy_sdk_video_type}", Integer.toString(metadata.getType()));
            macros.put("{xy_sdk_video_status}", Integer.toString(metadata.getStatus()));
        }
        report(key, macros);
    }

    /**
     * Asks the click URL for the real download link and downloads it.
     */
    void gdtDownload(String url) {
        client.getAsync(url, (response, e) -> {
            if (e != null) {
                Logging.w("AdResponse.gdtDownload", e);
                return;
            }
            try {
                JSONObject data = response.getJSONObject().getJSONObject("data");
                String clickId = data.getString("clickid");
                Logging.d("AdResponse.gdtDownload", "clickid " + clickId);
                DownloadHelper.download(Uri.parse(data.getString("dstlink")), this);
            } catch (JSONException e1) {
                Logging.w("AdResponse.gdtDownload", e1);
            }
        });
    }

    /** A field that is missing or JSON null reads as an empty string. */
    private String string(String key) {
        return json.isNull(key) ? "" : json.optString(key);
    }

    private String[] strings(String key) {
        JSONArray array = json.optJSONArray(key);
        String[] strings = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }

    private void report(String key, Map<String, String> macros) {
        for (String url : strings(key)) {
            client.getAsync(macroReplace(url, macros), (response, e) -> {
                if (e != null) {
                    Logging.w("AdResponse.report", e);
                }
            });
        }
    }
}
