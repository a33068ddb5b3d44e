package com.privilia.ads.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;

final class AdHelper {
    private static final String DEFAULT_JS = "file:///android_asset/privilia.js";

    static void init(WebView webView) {
        webView.setScrollContainer(false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setScrollbarFadingEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setDrawingCacheEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    static void init(WebSettings webSettings) {
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);

        webSettings.setSaveFormData(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        webSettings.setAppCacheEnabled(true);

        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setDefaultTextEncodingName("utf-8");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logging.e("AdHelper.init.setLayoutAlgorithm", e);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    static void destroy(WebView webView) {
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.setOnTouchListener(null);
        webView.setDownloadListener(null);
        webView.removeJavascriptInterface("privilia");

        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.removeAllViews();
    }

    static void pause(WebView webView) {
        webView.onPause();
    }

    static void resume(WebView webView) {
        webView.onResume();
        webView.resumeTimers();
    }

    static void injectJavaScript(WebView webView, AdResponse response) {
        String jsUrl = response.getJsUrl();
        if (!response.isHtmlUrl()) {
            String jsPath = CacheManager.get(response.getJsPath());
            if (jsPath != null) {
                jsUrl = jsPath + "?" + response.getJsParams();
            } else {
                jsUrl = DEFAULT_JS + "?" + response.getJsParams();
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:(function() {");
        builder.append("    var inject = function() {");
        builder.append("        var js = document.createElement('script');");
        builder.append("        js.src='").append(jsUrl).append("';");
        builder.append("        document.body.appendChild(js);");
        builder.append("    };");
        builder.append("    if (document.readyState == 'complete') {");
        builder.append("        inject();");
        builder.append("    } else {");
        builder.append("        document.addEventListener('readystatechange', function() {");
        builder.append("            if (document.readyState == 'complete') {");
        builder.append("                inject();");
        builder.append("            }");
        builder.append("        });");
        builder.append("    }");
        builder.append("})();");
        webView.loadUrl(builder.toString());
    }

    static boolean open(final Context context, AdEventTrigger adEventTrigger, String adUnitId, final AdResponse response, String url, boolean opened, HashMap<String, String> macro) {
        final Uri uri = Uri.parse(AdResponse.macroReplace(url, macro));
        switch (response.getAction()) {
            case 1: //in-application browser
                openInApp(context, adEventTrigger, adUnitId, response, uri.toString(), opened);
                break;
            case 2: //out-application browser, falling back to the in-application one
                try {
                    openOutApp(context, adEventTrigger, uri, opened);
                } catch (ActivityNotFoundException ignored) {
                    openInApp(context, adEventTrigger, adUnitId, response, uri.toString(), opened);
                }
                break;
            case 3:
            case 4:
                try {
                    openOutApp(context, adEventTrigger, uri, opened);
                } catch (ActivityNotFoundException e) {
                    Logging.e("Open Map or Diag", e, new HashMap<String, Object>() {{
                        put("link_in_html", uri.toString());
                        put("deeplink_url", response.getDeepLinkUrl());
                        put("target_url", response.getTargetUrl());
                    }});
                }
                break;
            case 7: //external application deeplink: open deep link
                Logging.d("DeepLink", "Open DeepLink", new HashMap<String, Object>() {{
                    put("link_in_html", uri.toString());
                    put("deeplink_url", response.getDeepLinkUrl());
                    put("target_url", response.getTargetUrl());
                }});
                boolean done = false;
                if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
                    try {
                        openOutApp(context, adEventTrigger, uri, opened);
                        done = true;
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                if (!done && null != response.getDeepLinkUrl() && !response.getDeepLinkUrl().isEmpty()) {
                    try {
                        openOutApp(context, adEventTrigger, Uri.parse(response.getDeepLinkUrl()), opened);
                        done = true;
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                if (!done && null != response.getTargetUrl() && !response.getTargetUrl().isEmpty()) {
                    try {
                        openOutApp(context, adEventTrigger, Uri.parse(response.getTargetUrl()), opened);
                        done = true;
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                if (!done) {
                    try {
                        openOutApp(context, adEventTrigger, uri, opened);
                    } catch (ActivityNotFoundException e) {
                        Logging.e("DeepLink", e, new HashMap<String, Object>() {{
                            put("link_in_html", uri.toString());
                            put("deeplink_url", response.getDeepLinkUrl());
                            put("target_url", response.getTargetUrl());
                        }});
                    }
                }
                break;
            case 6: //download
                DownloadHelper.download(uri, response);
                break;
            case 5:
            case 8:
                break;
            case 9:
                response.gdtDownload(url);
                break;
            default:
                Logging.a("AdView", "Invalid Action Value: " + response.getAction());
                return false;
        }
        adEventTrigger.callAdClicked();
        return true;
    }

    static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static void openInApp(Context context, AdEventTrigger adEventTrigger, String adUnitId, AdResponse response, String url, boolean opened) {
        Uri uri = Uri.parse(url);
        if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
            Intent intent = new Intent(context, AdActivity.class);
            intent.setData(uri);
            intent.putExtra("data", response.getJSON().toString());
            startActivity(context, intent);
            if (opened) {
                adEventTrigger.callOnAdOpened();
            }
        } else {
            try {
                openOutApp(context, adEventTrigger, uri, opened);
            } catch (ActivityNotFoundException e) {
                Logging.w("AdView.openInApp", e, new HashMap<String, Object>() {{
                    put("unitId", adUnitId);
                }});
            }
        }
    }

    private static void openOutApp(Context context, AdEventTrigger adEventTrigger, Uri uri, boolean opened) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(context, intent);
        if (opened) {
            adEventTrigger.callOnAdOpened();
        }
        adEventTrigger.callOnAdLeftApplication();
    }
}
