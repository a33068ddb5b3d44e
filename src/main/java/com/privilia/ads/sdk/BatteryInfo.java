package com.privilia.ads.sdk;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The battery level in percent, from the sticky battery broadcast; -1 when unknown.
 */
final class BatteryInfo {
    private static volatile int level = -1;

    static void init() {
        Intent battery = SDK.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return;
        }
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int value = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        if (scale > 0 && value >= 0) {
            level = value * 100 / scale;
        }
    }

    static int getLevel() {
        return level;
    }
}
