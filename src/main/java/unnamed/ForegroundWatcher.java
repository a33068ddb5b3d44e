package unnamed;

import android.Manifest;
import android.util.Log;

class ForegroundWatcher extends Thread {
    private volatile boolean running = true;

    public void stopRunning() {
        this.running = false;
    }

    public void run() {
        synchronized (this) {
            if (!Logger.hasPermission(TrackingCore.context, Manifest.permission.GET_TASKS)) {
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
