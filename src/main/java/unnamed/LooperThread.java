/*
 * Gives a TrackingWorker its message loop: it prepares a Looper, publishes a Handler on it to
 * host.handler, then blocks in Looper.loop until the looper is quit.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

class LooperThread extends Thread {
    final TrackingWorker host;

    LooperThread(TrackingWorker host) {
        this.host = host;
    }

    public void run() {
        Looper.prepare();
        // handler is set only after this thread starts, so posts made before this point take
        // TrackingWorker's fallback path.
        host.handler = new Handler(Looper.myLooper());
        Looper.loop();
    }
}
