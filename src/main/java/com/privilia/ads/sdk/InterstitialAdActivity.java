/*
 * Shows one full-screen ad in a WebView and reports its render, impression, click, error and close
 * events to the AdEventTrigger registered for the ad unit. onCreate reads the ad unit ID and the
 * JSON ad data from the launching Intent. It then sets up the window and orientation, wires the
 * WebView clients, touch listener and JavaScript bridge, and loads either the ad's URL or its
 * cached HTML. The first finished page load fires the render callback and, one second later, an
 * impression report with the view's geometry. A quick tap sets clicked, and
 * shouldOverrideUrlLoading turns the next navigation into a click report.
 */
package com.privilia.ads.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public final class InterstitialAdActivity extends Activity {
    WebView webView;
    AdResponse response;
    private String adUnitId;
    AdEventTrigger trigger;
    /**
     * Requested screen orientation, kept so onConfigurationChanged can request it again when the
     * device rotates away from it.
     */
    private int orientation;
    private VideoController videoController;

    private FullScreenHelper fullScreenHelper;

    /**
     * Page-requested window closes go to finish(), and HTML5 full-screen custom views, such as
     * full-screen video, go to fullScreenHelper before the default handling runs.
     */
    private final WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onCloseWindow(WebView window) {
            finish();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            fullScreenHelper.showCustomView(view, callback);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            fullScreenHelper.hideCustomView();
            super.onHideCustomView();
        }
    };

    /**
     * Guards the render and impression callbacks so they run once per activity, even if the
     * WebView finishes several page loads.
     */
    AtomicBoolean impressed = new AtomicBoolean(false);
    /**
     * Set only by a quick tap in touchListener and cleared by the navigation that follows it.
     * Other navigations inside the page are treated as ordinary loads, not clicks.
     */
    AtomicBoolean clicked = new AtomicBoolean(false);

    /**
     * Time of the render callback in epoch milliseconds. A value of 0 means no impression yet,
     * which makes the click interval report as -1.
     */
    long lastImpressionReportTime = 0;
    /**
     * Time of the last ACTION_DOWN. touchListener uses it to measure both how long a tap lasts and
     * the gap between taps.
     */
    private long lastClickTime = 0;

    /**
     * Touch coordinates in pixels relative to the WebView. touchListener writes them on touch and
     * shouldOverrideUrlLoading reads them when the following navigation is reported as a click.
     */
    volatile int clickDownX = 0;
    volatile int clickDownY = 0;
    volatile int clickUpX = 0;
    volatile int clickUpY = 0;

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // compareAndSet lets only the first finished load through; every later page load
            // returns here.
            if (!impressed.compareAndSet(false, true)) {
                return;
            }

            if (webView != null) {
                AdHelper.injectJavaScript(webView, response);

                // impress
                lastImpressionReportTime = System.currentTimeMillis();
                trigger.callOnAdRendered();
                // The impression is reported one second after rendering. The null check covers the
                // WebView being detached and destroyed during that second.
                webView.postDelayed(() -> {
                    if (webView != null) {
                        trigger.callOnAdImpressionFinished();

                        // report impress
                        final Rect rect = new Rect();
                        // visible is true only when part of the WebView is on screen, the view and
                        // its ancestors are shown, and the window has focus. The rect supplies the
                        // left, right, top and bottom values below.
                        final boolean visible = webView.getGlobalVisibleRect(rect) && webView.isShown() && hasWindowFocus();
                        final HashMap<String, String> reportVars = new HashMap<>();
                        reportVars.put("{xy_sdk_width}", Integer.toString(webView.getWidth()));
                        reportVars.put("{xy_sdk_height}", Integer.toString(webView.getHeight()));
                        reportVars.put("{xy_sdk_left}", Integer.toString(rect.left));
                        reportVars.put("{xy_sdk_right}", Integer.toString(rect.right));
                        reportVars.put("{xy_sdk_top}", Integer.toString(rect.top));
                        reportVars.put("{xy_sdk_bottom}", Integer.toString(rect.bottom));
                        reportVars.put("{xy_sdk_visible}", Boolean.toString(visible));
                        response.impressionTrackReport(reportVars);
                    }
                }, 1000);
            }
        }

        // On API 23 and above this overload is called for failed loads of any resource, not only
        // the main page, so subresource failures are reported too.
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            trigger.callOnAdImpressionReceivedError(error.getErrorCode(), error.getDescription().toString());
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            trigger.callOnAdImpressionReceivedError(errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // From API 23 the request-based overload above already reports the error, and its
            // default implementation calls this one for the main frame. Returning here keeps the
            // error from being reported twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            trigger.callOnAdImpressionReceivedError(errorCode, description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, so a page served with a bad certificate is
            // not shown.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // javascript: URLs are never treated as clicks.
            if (url.toLowerCase().startsWith("javascript:")) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            if (response != null) {
                // Only the first navigation after a real tap becomes a click, and it clears clicked.
                // Navigations the page starts itself fall through to the default handling.
                if (clicked.getAndSet(false)) {
                    // Milliseconds from the render time to this click, or -1 if no impression was
                    // recorded. For example, a render at 10,000 and a click at 12,500 gives 2500.
                    long clickReportingInterval = -1;
                    if (lastImpressionReportTime > 0) {
                        clickReportingInterval = System.currentTimeMillis() - lastImpressionReportTime;
                    }
                    final HashMap<String, String> reportVars = new HashMap<>();
                    reportVars.put("{xy_sdk_width}", Integer.toString(webView.getWidth()));
                    reportVars.put("{xy_sdk_height}", Integer.toString(webView.getHeight()));
                    reportVars.put("{xy_sdk_click_down_x}", Integer.toString(clickDownX));
                    reportVars.put("{xy_sdk_click_down_y}", Integer.toString(clickDownY));
                    reportVars.put("{xy_sdk_click_up_x}", Integer.toString(clickUpX));
                    reportVars.put("{xy_sdk_click_up_y}", Integer.toString(clickUpY));
                    reportVars.put("{xy_sdk_reporting_interval}", Long.toString(clickReportingInterval));
                    // The click is reported only when open returns true. The activity then
                    // finishes unless the response's action is 6 or 9, in which case the ad stays
                    // on screen.
                    if (open(url, reportVars)) {
                        response.clickTrackReport(reportVars);
                        if (response.getAction() != 6 && response.getAction() != 9) {
                            finish();
                        }
                    }
                    // Returning true stops the WebView from loading the URL itself, even when open
                    // returned false.
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };
    /**
     * Downloads started by the page are handed, together with the response, to DownloadHelper
     * instead of being handled by the WebView.
     */
    private DownloadListener downloadListener = (url, userAgent, contentDisposition, mimetype, contentLength) -> {
        DownloadHelper.download(Uri.parse(url), response);
    };
    private PriviLiaObject priviLiaObject = new PriviLiaObject();

    /**
     * Decides whether a touch is a tap. ACTION_DOWN stores its time and position, and a second
     * down within 300 ms of the last one is consumed, so double taps never reach the page.
     * ACTION_UP counts as a tap only within 200 ms of the down. For example, a down at 1000 and an
     * up at 1150 sets clicked, but an up at 1250 does not. Returning false lets the WebView still
     * handle the touch.
     */
    private View.OnTouchListener touchListener = (v, event) -> {
        long time = System.currentTimeMillis();
        long acceptableTimeInterval = time - lastClickTime;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastClickTime = time;
                clickDownX = (int) event.getX();
                clickDownY = (int) event.getY();
                if (acceptableTimeInterval < 300L) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (acceptableTimeInterval < 200L) {
                    clickUpX = (int) event.getX();
                    clickUpY = (int) event.getY();
                    clicked.set(true);
                    v.performClick();
                }
                break;
        }

        return false;
    };

    /**
     * The result decides whether shouldOverrideUrlLoading reports a click. The WebView itself is
     * never told to load the URL.
     */
    final boolean open(String url, HashMap<String, String> reportVars) {
        return AdHelper.open(this, trigger, adUnitId, response, url, false, reportVars);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        ViewGroup decor = (ViewGroup) window.getDecorView();
        ViewGroup content = window.findViewById(android.R.id.content);
        Intent intent = getIntent();

        // The immersive extra defaults to true, which also hides the navigation bar and keeps it
        // hidden after swipes. With false, only the status bar is hidden.
        if (intent.getBooleanExtra("immersive", true)) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The trigger is looked up by ad unit ID in the static InterstitialAd.triggers map.
        // Without a registered trigger there is nothing to report to, so the activity closes at
        // once.
        adUnitId = intent.getStringExtra("ad_unit_id");
        trigger = InterstitialAd.triggers.get(adUnitId);

        if (trigger == null) {
            finish();
            return;
        }

        // A custom listener named close finishes the activity. onResume registers it again on
        // every resume.
        trigger.setAdCustomListener("close", parameter -> finish());

        try {
            // Malformed ad JSON closes the activity before any view is created.
            response = new AdResponse(intent.getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }

        // SplashAd is always forced to portrait. Other types use the orientation in the ad
        // response.
        if (intent.getIntExtra("ad_type", InterstitialAd.INTERSTITIAL) != InterstitialAd.SPLASH) {
            orientation = response.getOrientation();
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        try {
            // Any exception from requesting the orientation is ignored, so the ad still shows in
            // the current orientation.
            setRequestedOrientation(orientation);
        } catch (Exception e) {
        }

        webView = new WebView(this);
        content.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        fullScreenHelper = new FullScreenHelper(webView);

        // AdHelper configures the WebView and its settings before the clients and listeners are
        // attached and before any content loads.
        AdHelper.init(webView);
        AdHelper.init(webView.getSettings());

        // Exposed to page script as window.privilia. dispatch calls are forwarded to the trigger.
        webView.addJavascriptInterface(priviLiaObject, "privilia");
        // The touch listener is attached before loading, so the first tap can already be
        // classified.
        webView.setOnTouchListener(touchListener);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(downloadListener);

        // The video controller is set up from the response. A video listener registered for this
        // ad unit in InterstitialAd.adVideoListeners is attached when one is present.
        videoController = new VideoController(webView);
        videoController.init(response);

        if (InterstitialAd.adVideoListeners.containsKey(adUnitId)) {
            videoController.setAdVideoListener(InterstitialAd.adVideoListeners.get(adUnitId));
        }

        lastImpressionReportTime = 0;

        // WebView timers are shared by every WebView in the process, so they are resumed here in
        // case they were paused elsewhere.
        webView.resumeTimers();
        // A URL-based ad loads from its address. Otherwise the HTML returned by CacheManager is
        // loaded with an about:blank base URL.
        if (response.isHtmlUrl()) {
            webView.loadUrl(response.getHtmlUrl());
        } else {
            final String html = CacheManager.preload(response);
            webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
        }

        // The opened callback fires as soon as loading starts, before the page has rendered.
        trigger.callOnAdOpened();
        AndroidBug5497Workaround.assistActivity(this);

    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history. With no history left, the activity closes only
        // if the ad has not rendered yet or is URL-based, so a rendered inline HTML ad ignores
        // back.
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (!impressed.get() || response.isHtmlUrl()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The WebView is destroyed and nulled here, so onDestroy and the delayed impression
        // callback skip it.
        webView.destroy();
        webView = null;
    }

    @Override
    protected void onDestroy() {
        if (trigger != null) {
            // The closed callback fires whenever a trigger was found, including the early finish
            // after the ad data failed to parse.
            trigger.callOnAdClosed();
        }
        if (webView != null) {
            AdHelper.destroy(webView);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AdHelper.pause(webView);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdHelper.resume(webView);
        // Ads with video restart playback on every resume.
        if (response.hasVideo()) {
            runOnUiThread(() -> videoController.play());
        }
        trigger.setAdCustomListener("close", parameter -> finish());
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With a fixed orientation, a change to the other orientation requests the ad's own
        // orientation again. For example, a landscape ad turned to portrait is pushed back to
        // landscape. UNSPECIFIED ads follow the device.
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            try {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(orientation);
                } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(orientation);
                }
            } catch (Exception e) {
            }
        }
    }

    class PriviLiaObject {
        private PriviLiaObject() {
        }

        @JavascriptInterface
        public void dispatch(final String listener, final String data) {
            trigger.dispatch(listener, data);
        }

    }
}
