/*
 * On any message, whatever its what or obj, logs the home press and calls
 * TrackingCore.stopHeartBeat on this handler's looper thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class HomeKeyHandler extends Handler {
    HomeKeyHandler(Looper looper) {
        super(looper);
    }

    public void handleMessage(Message msg) {
        Logger.info("TrackingIO", "4.0 Home is Pressed+++++++++++++++++");
        TrackingCore.stopHeartBeat();
    }
}
