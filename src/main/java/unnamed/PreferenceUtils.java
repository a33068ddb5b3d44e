/*
 * Static accessors for named private SharedPreferences files. Reads run at once on the caller's
 * thread. Writes are handed to the Tracking TrackingWorker as PutLongTask or PutStringTask, so a
 * read right after a put may still see the old value.
 */
package unnamed;

import android.content.Context;

import com.reyun.tracking.common.ModuleType;

public class PreferenceUtils {

    public static long getLong(Context context, String prefId, String key, long defVal) {
        return context.getSharedPreferences(prefId, Context.MODE_PRIVATE).getLong(key, defVal);
    }

    public static String getString(Context context, String prefId, String key) {
        // Missing keys read as the literal _default_ rather than null.
        return getString(context, prefId, key, "_default_");
    }

    public static String getString(Context context, String prefId, String key, String defVal) {
        return context.getSharedPreferences(prefId, Context.MODE_PRIVATE).getString(key, defVal);
    }

    public static void putLong(Context context, String prefId, String key, long value) {
        // Each put task clears the whole file before writing, so one file keeps only the last key
        // written to it.
        TrackingWorker.getInstance(ModuleType.Tracking).post(new PutLongTask(context, prefId, key, value));
    }

    public static void putString(Context context, String prefId, String key, String value) {
        TrackingWorker.getInstance(ModuleType.Tracking).post(new PutStringTask(context, prefId, key, value));
    }
}
