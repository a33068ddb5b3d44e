package com.privilia.ads.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The embedding app, and which of the packages that the server asks about are installed.
 */
final class AppInfo {
    private static volatile List<String> bundles = new ArrayList<>();

    static String getName() {
        Context context = SDK.getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static String getBundle() {
        return SDK.getContext().getPackageName();
    }

    static String getVersion() {
        try {
            String version = SDK.getContext().getPackageManager().getPackageInfo(getBundle(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    static void setBundles(JSONArray names) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            list.add(names.optString(i));
        }
        bundles = list;
    }

    static List<String> getInstalledBundles() {
        List<String> installed = new ArrayList<>();
        for (String bundle : bundles) {
            try {
                SDK.getContext().getPackageManager().getPackageInfo(bundle, 0);
                installed.add(bundle);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return installed;
    }
}
