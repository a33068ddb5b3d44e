/*
 * Runnable that writes one string into a named private preference file when it is run, normally on
 * the TrackingWorker thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

final class PutStringTask implements Runnable {
    final Context context;
    final String prefName;
    final String key;
    final String value;

    PutStringTask(Context context, String name, String key, String value) {
        this.context = context;
        this.prefName = name;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Running clear in the same editor as putString drops every other key, so after commit the
        // file holds only this one.
        editor.clear();
        editor.putString(key, value);
        // commit writes synchronously; running as a task keeps that wait off the thread that
        // called putString.
        editor.commit();
    }
}
