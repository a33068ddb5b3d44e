/*
 * Stops the heartbeat when the system closes its dialogs because the home key was pressed while
 * the app is in the foreground. A recentapps reason is only logged. Other actions, or a missing
 * reason, do nothing.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HomeKeyReceiver extends BroadcastReceiver {
    private String lastAction = null;
    final String homeKeyReason = "homekey";
    final String recentAppsReason = "recentapps";

    public void onReceive(Context context, Intent intent) {
        this.lastAction = intent.getAction();
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(this.lastAction)) {
            // Checking the foreground first means a home press while the app is already in the
            // background leaves the heartbeat alone.
            if (TrackingCore.isAppOnForeground()) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    // Reason matching is exact and case-sensitive.
                    if (reason.equals(homeKeyReason)) {
                        Logger.info("TrackingIO", "=========== pressed home button ===========");
                        TrackingCore.stopHeartBeat();
                    } else if (reason.equals(recentAppsReason)) {
                        Logger.info("TrackingIO", "=========== long pressed home button ===========");
                    }
                }
            }

        }
    }
}
