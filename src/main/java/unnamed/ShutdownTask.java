/*
 * Tears tracking down in order. It releases the Tracking worker and its looper, closes the
 * database and stops home-key or foreground watching. It then cancels the heartbeat task,
 * unregisters the screen receiver and lifecycle listener, and restores the previous
 * uncaught-exception handler. Finally it clears the context, app key and receiver fields in
 * TrackingCore.
 */
package unnamed;

import android.app.Application;
import android.os.Build;

import com.reyun.tracking.common.ModuleType;

final class ShutdownTask implements Runnable {

    public void run() {
        TrackingWorker.getInstance(ModuleType.Tracking).release();
        TrackingDbManager.getInstance(ModuleType.Tracking).close(TrackingCore.context);
        // Below Ice Cream Sandwich home presses arrive through homeKeyReceiver; otherwise
        // foregroundWatcher is used, and here it is interrupted, stopped and the heartbeat is
        // marked stopped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && TrackingCore.homeKeyReceiver != null) {
            TrackingCore.context.unregisterReceiver(TrackingCore.homeKeyReceiver);
            TrackingCore.homeKeyReceiver = null;
        } else if (TrackingCore.foregroundWatcher != null) {
            TrackingCore.foregroundWatcher.interrupt();
            TrackingCore.foregroundWatcher.stopRunning();
            TrackingCore.heartBeatStopped = true;
            TrackingCore.foregroundWatcher = null;
        }

        if (TrackingCore.heartBeatTask != null) {
            TrackingCore.heartBeatTask.cancel();
            TrackingCore.heartBeatTask = null;
        }

        // These three steps undo registrations made against this same context, which the cast
        // requires to be an Application.
        if (TrackingCore.context != null) {
            TrackingCore.context.unregisterReceiver(TrackingCore.screenReceiver);
            ((Application) TrackingCore.context).unregisterActivityLifecycleCallbacks(TrackingCore.lifecycleListener);
            Thread.setDefaultUncaughtExceptionHandler(TrackingCore.previousHandler);
        }
        TrackingCore.homeKeyReceiver = null;
        // Cleared last, since the steps above still use it.
        TrackingCore.context = null;
        TrackingCore.appKey = null;
    }
}
