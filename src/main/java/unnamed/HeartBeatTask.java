/*
 * Timer task that calls TrackingCore.heartBeat with the argument 10 on every run.
 */
package unnamed;

import java.util.TimerTask;

final class HeartBeatTask extends TimerTask {
    @Override
    public void run() {
        TrackingCore.heartBeat(10);
    }
}
