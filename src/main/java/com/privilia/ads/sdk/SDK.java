package com.privilia.ads.sdk;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The central class for managing the SDK.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class SDK {
    /**
     * Base URL for the configuration and logging endpoints.
     */
    static final String SERVER = System.getProperty("privilia.server", "https://api.sdk-server.example");
    public static final String VERSION = "1.5.1";

    private static Context context;
    /**
     * Guards init, so only the first non-null call takes effect.
     */
    private static AtomicBoolean inited = new AtomicBoolean(false);

    /**
     * Initializes the SDK, which sets up SDK for use in an app. This should be called during startup
     * of your app.
     *
     * @param context the application context
     */
    public static void init(Context context) {
        // A null context is ignored and leaves the SDK uninitialised, so a later call can still
        // initialise it.
        if (context == null) {

            return;
        }

        if (!inited.compareAndSet(false, true)) {
            return;
        }

        SDK.context = context;

        // Replaces the process-wide default uncaught-exception handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        DownloadHelper.registerReceiver();
        GeoInfo.init();
        BatteryInfo.init();
        SensorInfo.init();

        // The first Logging use starts its static configuration request.
        Logging.v("InitProvider", "init");
    }

    static Context getContext() {
        return context;
    }

}
