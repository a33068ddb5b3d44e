package com.privilia.ads.sdk;

import android.util.DisplayMetrics;

final class ScreenInfo {
    private static DisplayMetrics metrics() {
        return SDK.getContext().getResources().getDisplayMetrics();
    }

    static int getWidth() {
        return metrics().widthPixels;
    }

    static int getHeight() {
        return metrics().heightPixels;
    }

    static int getDPI() {
        return metrics().densityDpi;
    }

    static float getPxRatio() {
        return metrics().density;
    }
}
