package com.privilia.ads.sdk;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the page's full-screen view (a video, say) over the window in place of the WebView.
 */
final class FullScreenHelper {
    private final WebView webView;
    private View customView;
    private WebChromeClient.CustomViewCallback callback;

    FullScreenHelper(WebView webView) {
        this.webView = webView;
    }

    void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        ViewGroup root = (ViewGroup) webView.getRootView();
        root.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.GONE);
        customView = view;
        this.callback = callback;
    }

    void hideCustomView() {
        if (customView == null) {
            return;
        }
        ((ViewGroup) customView.getParent()).removeView(customView);
        customView = null;
        webView.setVisibility(View.VISIBLE);
        callback.onCustomViewHidden();
    }
}
