/*
 * Writes log messages to logcat and, when the server has set a level, also posts them as JSON to
 * the sdk/logging endpoint. Class loading gathers app, device and screen attributes into extra. It
 * posts them to sdk/configuration through an HttpClient that uses CryptHandler, and the reply sets
 * the remote level and the bundle list stored by AppInfo. Each wrapper writes to logcat, returns
 * that result and passes the message to log, which drops it until a level has arrived. v and d map
 * to DEBUG, a maps to ERROR, and the rest map to their own level.
 */
package com.privilia.ads.sdk;

import android.net.Uri;
import android.util.Log;

import com.privilia.ads.sdk.http.CryptHandler;
import com.privilia.ads.sdk.http.HttpClient;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Logging {
    static final String LEVEL = "level";

    static final String DEBUG = "DEBUG";
    static final String INFO = "INFO";
    static final String WARN = "WARN";
    static final String ERROR = "ERROR";

    private static final HttpClient client = new HttpClient();
    /**
     * App, device and screen attributes collected once at class load. They form the configuration
     * request body and are copied into the extra object of every log record.
     */
    private static final Map<String, String> extra;
    /**
     * Indexed by android.util.Log priority, where DEBUG is 3, INFO 4, WARN 5 and ERROR 6, so the
     * first three entries are placeholders.
     */
    private static final String[] levels = new String[]{"", "", "", DEBUG, INFO, WARN, ERROR};
    /**
     * Minimum Log priority that is posted to the server, where 0 turns posting off. It stays 0
     * until the configuration reply arrives and is volatile so that logging threads see the value
     * set in the asynchronous callback.
     */
    private static volatile int level = 0;

    static {
        extra = new HashMap<>();

        // The handler is added before any request is sent, so both the configuration call and
        // every later logging post go through it.
        client.use(new CryptHandler());
        client.setHeader("User-Agent", DeviceInfo.getUserAgent());

        final Uri uri = Uri.parse(SDK.SERVER).buildUpon().appendEncodedPath("sdk/configuration").build();

        extra.put("app_name", AppInfo.getName());
        extra.put("app_bundle", AppInfo.getBundle());
        extra.put("app_version", AppInfo.getVersion());
        extra.put("sdk_version", SDK.VERSION);
        extra.put("imei", DeviceInfo.getImei());
        extra.put("imsi", DeviceInfo.getImsi());
        extra.put("plmn", DeviceInfo.getPlmn());
        extra.put("android_id", DeviceInfo.getAndroidId());
        extra.put("model", DeviceInfo.getModel());
        extra.put("make", DeviceInfo.getMake());
        extra.put("brand", DeviceInfo.getBrand());
        extra.put("language", DeviceInfo.getLanguage());
        extra.put("connection_type", DeviceInfo.getConnectionType());
        extra.put("mac", DeviceInfo.getMac());
        extra.put("os", DeviceInfo.getOS());
        extra.put("os_version", DeviceInfo.getOSVersion());
        extra.put("screen_width", Integer.toString(ScreenInfo.getWidth()));
        extra.put("screen_height", Integer.toString(ScreenInfo.getHeight()));
        extra.put("screen_dpi", Integer.toString(ScreenInfo.getDPI()));
        extra.put("screen_px_ratio", Float.toString(ScreenInfo.getPxRatio()));

        // A logging.level of DEBUG, INFO, WARN or ERROR, in any letter case, maps to the matching
        // Log constant, and any other string sets 0. A failed request leaves the level at 0. A
        // JSONException stops at the first missing field: without logging nothing changes, while
        // without bundles_needed_to_check the level is still set.
        client.postAsync(uri.toString(), new JSONObject(extra).toString(), (response, e) -> {
            if (e == null) {
                try {
                    final String lv = response.getJSONObject().getJSONObject("logging").getString(LEVEL);
                    if (lv.equalsIgnoreCase(DEBUG)) {
                        level = Log.DEBUG;
                    } else if (lv.equalsIgnoreCase(INFO)) {
                        level = Log.INFO;
                    } else if (lv.equalsIgnoreCase(WARN)) {
                        level = Log.WARN;
                    } else if (lv.equalsIgnoreCase(ERROR)) {
                        level = Log.ERROR;
                    } else {
                        level = 0;
                    }

                    AppInfo.setBundles(response.getJSONObject().getJSONArray("bundles_needed_to_check"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts one record when posting is on and level is at least the configured minimum. With a
     * minimum of WARN (5), an INFO call (4) is dropped and an ERROR call (6) is sent. The extra
     * object holds extra plus datetime and tag, the exception message and stack trace when e is
     * given, and then each data entry. Because data entries come last, a data key such as tag
     * replaces the built-in value.
     */
    private static void log(int level, String tag, String message, Throwable e, Map<String, Object> data) {
        if (Logging.level == 0) {
            return;
        }
        if (level >= Logging.level) {
            try {
                // A new JSONObject is built from the map on every call, so the values put below do
                // not go into the shared extra map.
                final JSONObject extraData = new JSONObject(extra).put("datetime", new Date()).put("tag", tag);
                if (e != null) {
                    extraData.put("exception", e.getMessage());
                    extraData.put("stack", Log.getStackTraceString(e));
                }
                if (data != null) {
                    for (Map.Entry<String, Object> entry : data.entrySet()) {
                        extraData.put(entry.getKey(), entry.getValue());
                    }
                }
                // levels[level] needs level from 0 to 6, and every wrapper passes a value from 3
                // to 6.
                final JSONObject logging = new JSONObject()
                        .put("level", levels[level])
                        .put("message", message)
                        .put("extra", extraData);
                final String endpoint = Uri.parse(SDK.SERVER).buildUpon().appendEncodedPath("sdk/logging").toString();
                // The post is asynchronous and its outcome only goes to logcat; a failed upload is
                // not retried.
                client.postAsync(endpoint, logging.toString(), (response, e1) -> {
                    if (e1 != null) {
                        Log.e("Logging", e1.getLocalizedMessage(), e1);
                    } else {
                        Log.v("Logging", response.getCode() + ":" + response.getMessage());
                    }
                });
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Mirrors android.util.Log.v and returns its result. The remote record is sent at DEBUG, since
     * levels has no entry named for verbose.
     */
    static int v(String tag, String msg) {
        final int v = Log.v(tag, msg);
        log(Log.DEBUG, tag, msg, null, null);
        return v;
    }

    static int v(String tag, String msg, Map<String, Object> data) {
        final int v = Log.v(tag, msg);
        log(Log.DEBUG, tag, msg, null, data);
        return v;
    }

    static int v(String tag, String msg, Throwable e) {
        final int v = Log.v(tag, msg, e);
        log(Log.DEBUG, tag, msg, e, null);
        return v;
    }

    static int v(String tag, String msg, Throwable e, Map<String, Object> data) {
        final int v = Log.v(tag, msg, e);
        log(Log.DEBUG, tag, msg, e, data);
        return v;
    }

    static int d(String tag, String msg) {
        final int v = Log.d(tag, msg);
        log(Log.DEBUG, tag, msg, null, null);
        return v;
    }

    static int d(String tag, String msg, Map<String, Object> data) {
        final int v = Log.d(tag, msg);
        log(Log.DEBUG, tag, msg, null, data);
        return v;
    }

    static int d(String tag, String msg, Throwable e) {
        final int v = Log.d(tag, msg, e);
        log(Log.DEBUG, tag, msg, e, null);
        return v;
    }

    static int d(String tag, String msg, Throwable e, Map<String, Object> data) {
        final int v = Log.d(tag, msg, e);
        log(Log.DEBUG, tag, msg, e, data);
        return v;
    }

    static int i(String tag, String msg) {
        final int v = Log.i(tag, msg);
        log(Log.INFO, tag, msg, null, null);
        return v;
    }

    static int i(String tag, String msg, Map<String, Object> data) {
        final int v = Log.i(tag, msg);
        log(Log.INFO, tag, msg, null, data);
        return v;
    }

    static int i(String tag, String msg, Throwable e) {
        final int v = Log.i(tag, msg, e);
        log(Log.INFO, tag, msg, e, null);
        return v;
    }

    static int i(String tag, String msg, Throwable e, Map<String, Object> data) {
        final int v = Log.i(tag, msg, e);
        log(Log.INFO, tag, msg, e, data);
        return v;
    }

    static int w(String tag, String msg) {
        final int v = Log.w(tag, msg);
        log(Log.WARN, tag, msg, null, null);
        return v;
    }

    static int w(String tag, String msg, Map<String, Object> data) {
        final int v = Log.w(tag, msg);
        log(Log.WARN, tag, msg, null, data);
        return v;
    }

    static int w(String tag, String msg, Throwable e) {
        final int v = Log.w(tag, msg, e);
        log(Log.WARN, tag, msg, e, null);
        return v;
    }

    static int w(String tag, String msg, Throwable e, Map<String, Object> data) {
        final int v = Log.w(tag, msg, e);
        log(Log.WARN, tag, msg, e, data);
        return v;
    }

    /**
     * Logcat gets only the throwable here, while the remote record uses the exception's localized
     * message as its message.
     */
    static int w(String tag, Throwable e) {
        final int v = Log.w(tag, e);
        log(Log.WARN, tag, e.getLocalizedMessage(), e, null);
        return v;
    }

    static int w(String tag, Throwable e, Map<String, Object> data) {
        final int v = Log.w(tag, e);
        log(Log.WARN, tag, e.getLocalizedMessage(), e, data);
        return v;
    }

    static int e(String tag, String msg) {
        final int v = Log.e(tag, msg);
        log(Log.ERROR, tag, msg, null, null);
        return v;
    }

    static int e(String tag, String msg, Map<String, Object> data) {
        final int v = Log.e(tag, msg);
        log(Log.ERROR, tag, msg, null, data);
        return v;
    }

    static int e(String tag, String msg, Throwable e) {
        final int v = Log.e(tag, msg, e);
        log(Log.ERROR, tag, msg, e, null);
        return v;
    }

    static int e(String tag, String msg, Throwable e, Map<String, Object> data) {
        final int v = Log.e(tag, msg, e);
        log(Log.ERROR, tag, msg, e, data);
        return v;
    }

    /**
     * Unlike w(tag, e), this also passes e.getLocalizedMessage() to logcat as the message.
     */
    static int e(String tag, Throwable e) {
        final int v = Log.e(tag, e.getLocalizedMessage(), e);
        log(Log.ERROR, tag, e.getLocalizedMessage(), e, null);
        return v;
    }

    static int e(String tag, Throwable e, Map<String, Object> data) {
        final int v = Log.e(tag, e.getLocalizedMessage(), e);
        log(Log.ERROR, tag, e.getLocalizedMessage(), e, data);
        return v;
    }

    /**
     * Writes through Log.wtf but sends the remote record at ERROR, the highest priority levels
     * names. Depending on system settings, Log.wtf can end the process, in which case nothing is
     * posted.
     */
    static int a(String tag, String msg) {
        final int v = Log.wtf(tag, msg);
        log(Log.ERROR, tag, msg, null, null);
        return v;
    }

    static int a(String tag, String msg, Map<String, Object> data) {
        final int v = Log.wtf(tag, msg);
        log(Log.ERROR, tag, msg, null, data);
        return v;
    }

    static int a(String tag, String msg, Throwable e) {
        final int v = Log.wtf(tag, msg, e);
        log(Log.ERROR, tag, msg, e, null);
        return v;
    }

    static int a(String tag, String msg, Throwable e, Map<String, Object> data) {
        final int v = Log.wtf(tag, msg, e);
        log(Log.ERROR, tag, msg, e, data);
        return v;
    }

    /**
     * Same as a(tag, msg), with the exception's localized message as the remote message.
     */
    static int a(String tag, Throwable e) {
        final int v = Log.wtf(tag, e);
        log(Log.ERROR, tag, e.getLocalizedMessage(), e, null);
        return v;
    }

    static int a(String tag, Throwable e, Map<String, Object> data) {
        final int v = Log.wtf(tag, e);
        log(Log.ERROR, tag, e.getLocalizedMessage(), e, data);
        return v;
    }
}
