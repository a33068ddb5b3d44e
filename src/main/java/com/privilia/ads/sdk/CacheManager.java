package com.privilia.ads.sdk;

import android.net.Uri;

import com.privilia.ads.sdk.http.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps local copies of the files that ads use, recorded by URL in CacheDBAdapter.
 */
final class CacheManager {
    private static final HttpClient client = new HttpClient();
    private static CacheDBAdapter adapter;

    private static synchronized CacheDBAdapter adapter() {
        if (adapter == null) {
            adapter = new CacheDBAdapter(SDK.getContext()).open();
        }
        return adapter;
    }

    /**
     * Returns the file:// URL of the cached copy, or null when there is none.
     */
    static String get(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        CacheDBAdapter.Result result = adapter().query(url);
        if (result == null || !new File(result.filename).exists()) {
            return null;
        }
        return Uri.fromFile(new File(result.filename)).toString();
    }

    static void cache(String[] urls) {
        for (String url : urls) {
            cache(url);
        }
    }

    static void cache(String url) {
        if (url == null || url.isEmpty() || get(url) != null) {
            return;
        }
        client.getAsync(url, (response, e) -> {
            if (e != null || response.getCode() != 200) {
                Logging.w("CacheManager.cache", "failed: " + url);
                return;
            }
            File dir = new File(SDK.getContext().getCacheDir(), "privilia");
            String name = Uri.parse(url).getLastPathSegment();
            File file = new File(dir, Integer.toHexString(url.hashCode()) + "_" + (name == null ? "" : name));
            try {
                dir.mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(response.getBody());
                }
            } catch (IOException e1) {
                Logging.w("CacheManager.cache", e1);
                return;
            }
            CacheDBAdapter.Result result = new CacheDBAdapter.Result();
            result.url = url;
            result.date = System.currentTimeMillis();
            result.lastAccessed = result.date;
            result.filename = file.getAbsolutePath();
            adapter().update(result);
            adapter().clean();
        });
    }

    /**
     * Returns the ad's HTML with each cached preload pointing at its local copy.
     */
    static String preload(AdResponse response) {
        String html = response.getHtml();
        for (String url : response.getPreloads()) {
            String cached = get(url);
            if (cached != null) {
                html = html.replace(url, cached);
            }
        }
        return html;
    }
}
