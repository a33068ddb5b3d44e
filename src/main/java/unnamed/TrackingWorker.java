/*
 * Gives each ModuleType one background thread with a message loop, created on the first
 * getInstance and kept in a shared map. LooperThread fills in the handler field only after its
 * thread starts. Until then, post starts a new thread for each task and postDelayed a
 * DelayedThread, so such early tasks are not serialized with later ones. release empties the
 * queue, removes this worker from the map and quits the looper, so the next getInstance for that
 * type builds a fresh worker.
 */
package unnamed;

import android.os.Handler;

import com.reyun.tracking.common.ModuleType;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class TrackingWorker {
    private Thread looperThread;
    Handler handler;

    private static ConcurrentHashMap<ModuleType, TrackingWorker> instances = new ConcurrentHashMap<>();

    public TrackingWorker() {
        looperThread = new LooperThread(this);
        looperThread.start();
    }

    public static TrackingWorker getInstance(ModuleType type) {
        // The check and the put share one lock, so two callers never create two workers for one
        // type.
        synchronized (TrackingWorker.class) {
            if (instances == null) {
                instances = new ConcurrentHashMap<>();
            }

            if (!instances.containsKey(type)) {
                instances.put(type, new TrackingWorker());
            }
        }
        return instances.get(type);
    }

    public void release() {
        // If the looper thread has not set handler yet, release does nothing and the worker stays
        // in the map.
        if (handler != null) {
            // Pending tasks, including queued preference writes, are dropped, not run.
            handler.removeCallbacksAndMessages(null);
            try {
                if (instances != null) {
                    Enumeration<ModuleType> enumeration = instances.keys();
                    while (enumeration.hasMoreElements()) {
                        ModuleType key = enumeration.nextElement();
                        // Matches by identity, so only this worker's own entry is removed.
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
            new Thread(runnable).start();
        } else {
            handler.post(runnable);
        }

    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        if (handler == null) {
            new DelayedThread(this, delayMillis, runnable).start();
        } else {
            handler.postDelayed(runnable, delayMillis);
        }
    }
}
