package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

final class Logger {
    static void info(String tag, String msg) {
        if (DebugConfig.enabled) {
            Log.i(tag, msg);
        }
    }

    static void error(String tag, String msg) {
        if (DebugConfig.enabled) {
            Log.e(tag, msg);
        }
    }

    static boolean hasPermission(Context context, String permission) {
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
