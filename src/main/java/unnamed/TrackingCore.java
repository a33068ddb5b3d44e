package unnamed;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.reyun.tracking.common.ModuleType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracking core: records events, sends them to the tracking server and keeps a heart beat
 * while the app is in the foreground.
 */
public class TrackingCore {
    static final String INTERVAL_PREFS = "reyunchannel_interval";
    static final String INTERVAL_KEY = "interval";
    private static final Timer timer = new Timer("TrackingIO-heartbeat", true);

    static volatile Context context;
    static volatile String appKey;
    static HomeKeyReceiver homeKeyReceiver;
    static ForegroundWatcher foregroundWatcher;
    static HeartBeatTask heartBeatTask;
    static volatile boolean heartBeatStopped = true;
    static Handler foregroundHandler;
    static Handler timeHandler;
    static BroadcastReceiver screenReceiver;
    static ActivityLifecycleListener lifecycleListener;
    static Thread.UncaughtExceptionHandler previousHandler;

    public static void init(Context ctx, String key) {
        if (context != null) {
            return;
        }
        context = ctx.getApplicationContext();
        appKey = key;
        TrackingDbManager.getInstance(ModuleType.Tracking).markSendingPending();
        foregroundHandler = new HomeKeyHandler(Looper.getMainLooper());
        timeHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2 && context != null) {
                    PreferenceUtils.putLong(context, INTERVAL_PREFS, INTERVAL_KEY, (Long) msg.obj);
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            homeKeyReceiver = new HomeKeyReceiver();
            context.registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } else {
            foregroundWatcher = new ForegroundWatcher();
            foregroundWatcher.start();
        }
        final ScreenCallback screen = new ScreenStateListener();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    screen.onScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    screen.onScreenOff();
                } else {
                    screen.onScreenUnlock();
                }
            }
        }, filter);
        ((Application) context).registerActivityLifecycleCallbacks(lifecycleListener = new ActivityLifecycleListener());
        final Thread.UncaughtExceptionHandler previous = previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        final MapEventCallback exceptions = new ExceptionEventListener();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Map<String, String> map = new HashMap<>();
            map.put("thread", thread.getName());
            map.put("exception", e.toString());
            map.put("stack", Log.getStackTraceString(e));
            exceptions.onEvent(map);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
        try {
            HttpSender.sendEvent(context, "receive/gettime", new JSONObject().put("appid", appKey),
                    new TimestampCallback(), ModuleType.Tracking);
            JSONArray apps = new JSONArray();
            for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
                apps.put(app.packageName);
            }
            HttpSender.sendEvent(context, "receive/applist", new JSONObject().put("appid", appKey).put("apps", apps),
                    new SendResultLogger(), ModuleType.Tracking);
        } catch (JSONException e) {
            Logger.error("TrackingIO", e.toString());
        }
        new DeviceIdListener(new DeviceIdCallbackImpl()).getDeviceIds(context);
        if (isAppOnForeground()) {
            startHeartBeat(context);
        }
    }

    /**
     * Records an event. It is sent at once when the device id is known and a network is up, and
     * otherwise kept pending for the next batch.
     */
    public static void setEvent(String name, Map params) {
        if (context == null) {
            return;
        }
        try {
            String oaid = SessionStore.get();
            long offset = PreferenceUtils.getLong(context, INTERVAL_PREFS, INTERVAL_KEY, 0);
            JSONObject record = new JSONObject()
                    .put("what", name)
                    .put("appid", appKey)
                    .put("oaid", oaid == null ? "" : oaid)
                    .put("ts", System.currentTimeMillis() + offset)
                    .put("context", new JSONObject(params == null ? new HashMap() : params));
            boolean sendNow = oaid != null && NetworkUtils.isNetworkConnected(context);
            TrackingWorker.getInstance(ModuleType.Tracking).post(
                    new RecordSendTask(name, record, sendNow, "receive/event", "TrackingIO", (Application) context));
        } catch (JSONException e) {
            Logger.error("TrackingIO", e.toString());
        }
    }

    public static void exit() {
        TrackingWorker.getInstance(ModuleType.Tracking).post(new ShutdownTask());
    }

    static long addRecordToDbase(String name, JSONObject params, int state) {
        return TrackingDbManager.getInstance(ModuleType.Tracking).insert(name, params, state);
    }

    /**
     * Sends the pending records in one batch, once the device id is known and a network is up.
     */
    static void sendPendingRecords() {
        String oaid = SessionStore.get();
        if (context == null || oaid == null || !NetworkUtils.isNetworkConnected(context)) {
            return;
        }
        RecordBatch batch = TrackingDbManager.getInstance(ModuleType.Tracking).pending();
        if (batch.ids.isEmpty()) {
            return;
        }
        try {
            for (JSONObject record : batch.records) {
                if (record.optString("oaid").isEmpty()) {
                    record.put("oaid", oaid);
                }
            }
        } catch (JSONException e) {
            Logger.error("TrackingIO", e.toString());
        }
        BatchHandler handler = new BatchHandler(Looper.getMainLooper());
        handler.sendMessage(handler.obtainMessage(0, batch));
    }

    static void flush() {
        sendPendingRecords();
    }

    static void heartBeat(int seconds) {
        Map<String, Object> params = new HashMap<>();
        params.put("duration", seconds);
        setEvent("heartbeat", params);
    }

    static synchronized void startHeartBeat(Context ctx) {
        heartBeatStopped = false;
        if (heartBeatTask == null) {
            heartBeatTask = new HeartBeatTask();
            timer.schedule(heartBeatTask, 10000, 10000);
        }
        ForegroundWatcher watcher = foregroundWatcher;
        // The watcher holds its own lock while it polls: take it only while it waits.
        if (watcher != null && watcher.getState() == Thread.State.WAITING) {
            synchronized (watcher) {
                watcher.notify();
            }
        }
    }

    static synchronized void stopHeartBeat() {
        heartBeatStopped = true;
        if (heartBeatTask != null) {
            heartBeatTask.cancel();
            heartBeatTask = null;
        }
    }

    static boolean isAppOnForeground() {
        Context ctx = context;
        if (ctx == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(ctx.getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
