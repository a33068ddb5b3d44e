/*
 * Reacts to screen changes. Unlocking restarts the heartbeat and turning the screen off stops it,
 * each only while the app is in the foreground. Screen on is just logged, so the heartbeat resumes
 * on unlock rather than on screen on.
 */
package unnamed;

final class ScreenStateListener implements ScreenCallback {


    @Override
    public void onScreenUnlock() {
        Logger.info("TrackingIO", "=======onScreenUnlock======");
        if (TrackingCore.isAppOnForeground()) {
            TrackingCore.startHeartBeat(TrackingCore.context);
        }

    }

    @Override
    public void onScreenOn() {
        Logger.info("TrackingIO", "=======onScreenOn======");
    }

    @Override
    public void onScreenOff() {
        Logger.info("TrackingIO", "=======onScreenOff======");
        if (TrackingCore.isAppOnForeground()) {
            TrackingCore.stopHeartBeat();
        }

    }

}
