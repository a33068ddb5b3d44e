package com.privilia.ads.sdk;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;

/**
 * Slides pages in and out: forwards from the right, backwards from the left.
 */
final class AnimationHelper {
    private boolean first = true;
    private boolean goBack = false;

    boolean isFirst() {
        return first;
    }

    void setFirst(boolean first) {
        this.first = first;
    }

    void setGoBack(boolean goBack) {
        this.goBack = goBack;
    }

    void prepareAnimation(WebView webView, Context context) {
        webView.startAnimation(AnimationUtils.loadAnimation(context,
                goBack ? R.anim.translate_out_back : R.anim.translate_out_go));
    }

    void startAnimation(WebView webView, Context context) {
        webView.startAnimation(AnimationUtils.loadAnimation(context,
                goBack ? R.anim.translate_in_back : R.anim.translate_in_go));
        goBack = false;
    }
}
