package unnamed;

import android.os.Handler;

import com.reyun.tracking.common.ModuleType;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class TrackingWorker {
    private Thread looperThread;
    Handler handler;

    private static ConcurrentHashMap instances = new ConcurrentHashMap();

    public TrackingWorker() {
        looperThread = new LooperThread(this);
        looperThread.start();
    }

    public static TrackingWorker getInstance(ModuleType type) {
        synchronized (TrackingWorker.class) {
            if (instances == null) {
                instances = new ConcurrentHashMap();
            }

            if (!instances.containsKey(type)) {
                instances.put(type, new TrackingWorker());
            }
        }
        return (TrackingWorker) instances.get(type);
    }

    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            try {
                if (instances != null) {
                    Enumeration enumeration = instances.keys();
                    while (enumeration.hasMoreElements()) {
                        ModuleType key = (ModuleType) enumeration.nextElement();
                        if (instances.get(key) == this) {
                            instances.remove(key);
                            break;
                        }
                    }
                }
                handler.getLooper().quit();
            } catch (Exception e) {
            }
        }

    }

    public void post(Runnable runnable) {
        if (handler == null) {
            Thread t = new Thread(runnable);
            t.start();
        } else {
            handler.post(runnable);
        }

    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        if (handler == null) {
            DelayedThread t = new DelayedThread(this, delayMillis, runnable);
            t.start();
        } else {
            handler.postDelayed(runnable, delayMillis);
        }
    }
}
