/*
 * Network helpers. saveInterval keeps the offset between the server's ts value and the local
 * clock, both in a static field and in the interval preferences. isNetworkConnected reports
 * whether any network is connected.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONObject;

public class NetworkUtils {
    private static long intervalOffset = 0L;

    public static void saveInterval(JSONObject response, Context context) {
        try {
            // The offset is server time minus local time in milliseconds: for example, ts 1000500
            // against a local clock of 1000000 gives 500. If ts is missing or not a number, the
            // exception is printed and the previous offset, 0 at first, is stored.
            intervalOffset = Long.parseLong(response.getString("ts")) - System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(TrackingCore.INTERVAL_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear empties the whole preference file, so after commit it holds only this key.
        editor.clear();
        editor.putLong(TrackingCore.INTERVAL_KEY, intervalOffset);
        Log.i("interval", intervalOffset + "");
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    @SuppressLint({"MissingPermission"})
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] mNetworkInfo = null;
        if (mConnectivityManager != null) {
            // Returns true at the first network found in CONNECTED state; no manager, or no
            // networks, gives false.
            mNetworkInfo = mConnectivityManager.getAllNetworkInfo();
            if (mNetworkInfo != null) {
                for(int i = 0; i < mNetworkInfo.length; ++i) {
                    if (mNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
