package com.privilia.ads.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * What the device tells of itself. An id that it will not give is an empty string.
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
final class DeviceInfo {
    private static String orEmpty(Callable<String> value) {
        try {
            String result = value.call();
            return result == null ? "" : result;
        } catch (Exception e) {
            return "";
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) SDK.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    static String getUserAgent() {
        return orEmpty(() -> System.getProperty("http.agent"));
    }

    static String getImei() {
        return orEmpty(() -> telephony().getDeviceId());
    }

    static String getImsi() {
        return orEmpty(() -> telephony().getSubscriberId());
    }

    static String getPlmn() {
        return orEmpty(() -> telephony().getNetworkOperator());
    }

    static String getAndroidId() {
        return orEmpty(() -> Settings.Secure.getString(SDK.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    static String getModel() {
        return Build.MODEL;
    }

    static String getMake() {
        return Build.MANUFACTURER;
    }

    static String getBrand() {
        return Build.BRAND;
    }

    static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    static String getConnectionType() {
        return orEmpty(() -> {
            ConnectivityManager manager = (ConnectivityManager) SDK.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "";
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                    : info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
        });
    }

    static String getMac() {
        return orEmpty(() -> ((WifiManager) SDK.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress());
    }

    static String getOS() {
        return "android";
    }

    static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
