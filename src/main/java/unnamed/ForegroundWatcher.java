package unnamed;

import android.util.Log;

class ForegroundWatcher extends Thread {
    private volatile boolean running = true;

    ForegroundWatcher() {
    }

    public void stopRunning() {
        this.running = false;
    }

    public void run() {
        String PERMISSION_KEY = "android.permission.GET_TASKS";
        synchronized (this) {
            if (!Logger.hasPermission(TrackingCore.context, PERMISSION_KEY)) {
                if (DebugConfig.enabled) {
                    Log.w("TrackingIO", "======== lost permission android.permission.GET_TASKS =========");
                }

                return;
            }

            while (this.running) {
                try {
                    sleep(500L);
                    if (TrackingCore.isAppOnForeground() || TrackingCore.heartBeatStopped) {
                        continue;
                    }

                    TrackingCore.foregroundHandler.sendMessage(TrackingCore.foregroundHandler.obtainMessage());
                } catch (InterruptedException e) {
                    this.running = false;
                    return;
                }

                try {
                    this.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }

        }
    }
}
