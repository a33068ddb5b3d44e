/*
 * Hosts a WebView that fetches an ad, shows it, and sends impression and click tracking with
 * filled-in macros. loadAd posts requestAd, which picks a request size and calls AdRequest.request
 * with adCallback. On success the callback stores the response and may call render, which loads
 * the ad's URL or preloaded HTML. The WebViewClient then injects script, fixes the layout and
 * schedules impressionReport. Touches mark a click, and the next navigation is opened through
 * AdHelper with click macros. Atomic flags shared between the touch, WebView and handler callbacks
 * make each render report and click once, and destroy clears pending work and listeners.
 */
package com.privilia.ads.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AdView extends RelativeLayout {

    /**
     * Fires SDK events to the app's listeners; page script also reaches it through PriviLiaObject.
     */
    final AdEventTrigger trigger = new AdEventTrigger();
    final AnimationHelper animationHelper = new AnimationHelper();

    private String adUnitId;
    AdResponse response;
    WebView webView;
    AdSize adSize;

    private VideoController videoController;
    private FullScreenHelper fullScreenHelper;

    private AdCallback adCallback;
    /**
     * Retry delay in ms. Each failure posts a retry after the current value, then doubles it while
     * it is below 30000; a success sets it back to 1000.
     */
    private AtomicInteger interval = new AtomicInteger(1000);

    /**
     * Cleared on each page start and set by the first onPageFinished after it.
     */
    AtomicBoolean impressed = new AtomicBoolean(false);
    /**
     * Cleared by each render and set once the post-load layout step runs, which also fires
     * callOnAdRendered.
     */
    AtomicBoolean rendered = new AtomicBoolean(false);
    /**
     * Allows one impression report per render; render clears it again.
     */
    private AtomicBoolean reported = new AtomicBoolean(false);
    /**
     * Makes resizeWebView run once per ad size; setAdSize clears it.
     */
    private AtomicBoolean resized = new AtomicBoolean(false);
    /**
     * Set by the touch listener on a short tap and consumed by shouldOverrideUrlLoading, which
     * takes over the next navigation.
     */
    AtomicBoolean clicked = new AtomicBoolean(false);
    /**
     * Time of the last impression report; 0 means none since the last render, which the click
     * macro turns into -1.
     */
    long lastImpressionReportTime = 0;
    private long lastClickTime = 0;
    /**
     * Most retries after failed loads; retried counts them and is reset by loadAd and by each
     * carousel refresh.
     */
    private int autoRetry = 5;
    private int retried = 0;
    /**
     * Touch coordinates in WebView pixels, truncated to int, sent as click macros.
     */
    volatile int clickDownX = 0, clickDownY = 0;
    volatile int clickUpX = 0, clickUpY = 0;

    /**
     * Blocks requestAd while a request is in flight and also while a carousel refresh is waiting.
     */
    private volatile boolean loading = false;
    /**
     * Set on a successful load; requestAd does nothing while it is true, until a carousel refresh
     * clears it.
     */
    private volatile boolean loaded = false;
    /**
     * When true a loaded ad is rendered at once, and resizing happens before the request instead
     * of at render time.
     */
    private volatile boolean autoShow = true;
    volatile boolean autoReport = true;
    private volatile boolean carouselModeEnabled = false;
    volatile boolean animationEnabled = false;
    private volatile boolean destroyed = false;

    /**
     * Bound to the looper of the thread that built the view; all delayed retries, polls and
     * refreshes go through it, so destroy can cancel them in one call.
     */
    final Handler handler = new Handler();
    private final PriviLiaObject priviLiaObject = new PriviLiaObject();
    private OnCloseListener onCloseListener;

    /**
     * Added to the page as "privilia", so page script can call privilia.dispatch(name, data);
     * WebView runs such calls on its own thread, not the UI thread.
     */
    class PriviLiaObject {
        private PriviLiaObject() {
        }

        @JavascriptInterface
        public void dispatch(String adEventName, String adEventData) {
            trigger.dispatch(adEventName, adEventData);
        }
    }

    /**
     * Downloads started by the page go to DownloadHelper with the current response; only the URL
     * is used.
     */
    private final DownloadListener downloadListener = (String url, String userAgent, String contentDisposition, String mimeType, long contentLength) -> DownloadHelper.download(Uri.parse(url), response);

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        // window.close() from the page hides this view unless an OnCloseListener returns true.
        @Override
        public void onCloseWindow(WebView window) {
            if (onCloseListener == null || !onCloseListener.onClose()) {
                setVisibility(View.GONE);
            }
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
     * Tracks press timing to tell a tap from a long press. Example: down at 1000 ms and up at 1150
     * ms gives 150 < 200, so it counts as a click; up at 1250 ms does not. Returning false lets
     * the WebView still get every event that is not consumed.
     */
    private final OnTouchListener touchListener = (View v, MotionEvent event) -> {
        long currentTime = System.currentTimeMillis();
        long lastTime;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // lastClickTime holds the last press time; ACTION_UP compares against it to get
                // the press duration.
                lastTime = lastClickTime;
                lastClickTime = currentTime;
                clickDownX = (int) event.getX();
                clickDownY = (int) event.getY();
                // 300ms 内重复按下时直接消费该事件
                if (currentTime - lastTime < 300) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                lastTime = lastClickTime;
                // 按下到抬起不足 200ms 才视为一次点击
                if (currentTime - lastTime < 200) {
                    clickUpX = (int) event.getX();
                    clickUpY = (int) event.getY();
                    // Arms shouldOverrideUrlLoading to treat the next navigation as this click;
                    // performClick keeps click listeners and accessibility informed.
                    clicked.set(true);
                    v.performClick();
                    break;
                }
                break;
        }
        return false;
    };

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clearing impressed lets onPageFinished run its one-time work again for this load.
            impressed.set(false);
            if(webView == null) {
                return;
            }
            if (animationEnabled) {
                animationHelper.prepareAnimation(webView, getContext());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only the first onPageFinished after a page start goes on, so the layout, render
            // event and impression timer are not run twice.
            if (!impressed.compareAndSet(false, true)) {
                return;
            }
            if(webView == null) {
                return;
            }
            if (animationEnabled) {
                animationHelper.startAnimation(webView, getContext());
            }
            AdHelper.injectJavaScript(webView, response);
            // Posted so the layout change runs on the handler's looper after this callback
            // returns.
            handler.post(() -> {
                if (webView == null) return;
                ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                // With no fixed ratio the 1x1 placeholder set by resizeWebView becomes full width
                // and content height.
                if (Float.isNaN(adSize.getAspectRatio())) {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // 父容器为 wrap_content 的方向上，WebView 也改为 wrap_content
                    if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
                webView.setLayoutParams(layoutParams);
                // Later layout passes for the same render skip the render event and the impression
                // timer.
                if (!rendered.compareAndSet(false, true)) {
                    return;
                }
                trigger.callOnAdRendered();
                if (autoReport) {
                    // Waits one second after rendering before the automatic impression report.
                    handler.postDelayed(() -> impressionReport(), 1000);
                }
            });
        }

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
            // On API 23+ the request-based overload does the reporting, so this older one returns
            // to avoid a second report.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            trigger.callOnAdImpressionReceivedError(errorCode, description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // javascript: URLs are passed on before the click check, so they do not consume
            // clicked.
            if (url.toLowerCase().startsWith("javascript:")) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            // Only the first navigation that follows a touch-detected click is taken over, and it
            // clears clicked. All others load in the WebView as usual.
            if (response != null && clicked.getAndSet(false)) {
                // A click before the page has impressed and rendered blocks the navigation;
                // clicked is already cleared.
                if (!impressed.get() || !rendered.get()) {
                    return true;
                }
                // Ms since the impression report, or -1 if none since the render. Example: report
                // at 10000 and click at 12500 gives 2500.
                long reportingInterval = lastImpressionReportTime > 0 ? System.currentTimeMillis() - lastImpressionReportTime : -1;
                HashMap<String, String> macros = new HashMap<>();
                macros.put("{xy_sdk_width}", Integer.toString(webView.getWidth()));
                macros.put("{xy_sdk_height}", Integer.toString(webView.getHeight()));
                macros.put("{xy_sdk_click_down_x}", Integer.toString(clickDownX));
                macros.put("{xy_sdk_click_down_y}", Integer.toString(clickDownY));
                macros.put("{xy_sdk_click_up_x}", Integer.toString(clickUpX));
                macros.put("{xy_sdk_click_up_y}", Integer.toString(clickUpY));
                macros.put("{xy_sdk_reporting_interval}", Long.toString(reportingInterval));
                // If AdHelper cannot open the URL, no click is tracked, but the WebView still does
                // not navigate.
                if (!open(url, macros)) {
                    return true;
                }
                response.clickTrackReport(macros);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    /**
     * Builds the view in code; with no attributes, adSize and adUnitId stay unset until setAdSize
     * and loadAd.
     */
    public AdView(Context context) {
        super(context);

        // A success resets the backoff to 1000 ms and clears clicked for the new ad. Results that
        // arrive after the WebView is gone or the view is destroyed are dropped.
        adCallback = (response, e) -> {
            if(webView == null || destroyed) {
                return;
            }
            if (e == null) {
                // Passes the ad's script path and preload list to CacheManager when a load
                // succeeds.
                CacheManager.cache(response.getJsPath());
                CacheManager.cache(response.getPreloads());

                loading = false;
                loaded = true;
                clicked.set(false);
                this.response = response;
                trigger.callOnAdLoaded();
                videoController.init(response);
                interval.set(1000);
                // render receives the autoReport field, so the impression report is automatic
                // unless set otherwise.
                if (autoShow) {
                    render(autoReport);
                }
            } else {
                loading = false;
                trigger.callOnAdFailedToLoad(e);
                // retried is compared before it is incremented. With autoRetry 5 and repeated
                // failures, retries run after 1000, 2000, 4000, 8000 and 16000 ms, then stop;
                // interval stops doubling once it reaches 32000.
                if (retried++ < autoRetry) {
                    int intervalValue = interval.get();
                    if (intervalValue < 30000) {
                        interval.set(intervalValue * 2);
                    }
                    handler.postDelayed(() -> requestAd(), intervalValue);
                }
            }
        };
        init(context, null);
    }

    /**
     * Same load callback as the one-argument constructor; init reads ad size and unit id from the
     * layout attributes.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        adCallback = (response, e) -> {
            if(webView == null || destroyed) {
                return;
            }
            if (e == null) {
                CacheManager.cache(response.getJsPath());
                CacheManager.cache(response.getPreloads());

                loading = false;
                loaded = true;
                clicked.set(false);
                this.response = response;
                trigger.callOnAdLoaded();
                videoController.init(response);
                interval.set(1000);
                if (autoShow) {
                    render(autoReport);
                }
            } else {
                loading = false;
                trigger.callOnAdFailedToLoad(e);
                if (retried++ < autoRetry) {
                    int intervalValue = interval.get();
                    if (intervalValue < 30000) {
                        interval.set(intervalValue * 2);
                    }
                    handler.postDelayed(() -> requestAd(), intervalValue);
                }
            }
        };
        init(context, attrs);
    }

    /**
     * Same as the two-argument constructor, with a default style attribute passed to the
     * superclass.
     */
    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        adCallback = (response, e) -> {
            if(webView == null || destroyed) {
                return;
            }
            if (e == null) {
                CacheManager.cache(response.getJsPath());
                CacheManager.cache(response.getPreloads());

                loading = false;
                loaded = true;
                clicked.set(false);
                this.response = response;
                trigger.callOnAdLoaded();
                videoController.init(response);
                interval.set(1000);
                if (autoShow) {
                    render(autoReport);
                }
            } else {
                loading = false;
                trigger.callOnAdFailedToLoad(e);
                if (retried++ < autoRetry) {
                    int intervalValue = interval.get();
                    if (intervalValue < 30000) {
                        interval.set(intervalValue * 2);
                    }
                    handler.postDelayed(() -> requestAd(), intervalValue);
                }
            }
        };
        init(context, attrs);
    }

    /**
     * Runs only after the page has impressed and rendered, and at most once per render. Visible is
     * true only when part of the WebView is on screen, it is shown and the window has focus; the
     * rect edges are screen coordinates.
     */
    public void impressionReport() {
        if (webView == null || !impressed.get() || !rendered.get() || !reported.compareAndSet(false, true)) {
            return;
        }
        // Stored before tracking so a later click can report the time since this impression.
        lastImpressionReportTime = System.currentTimeMillis();
        trigger.callOnAdImpressionFinished();
        Rect globalVisibleRect = new Rect();
        boolean visible = webView.getGlobalVisibleRect(globalVisibleRect) && webView.isShown() && hasWindowFocus();
        HashMap<String, String> macros = new HashMap<>();
        macros.put("{xy_sdk_width}", Integer.toString(webView.getWidth()));
        macros.put("{xy_sdk_height}", Integer.toString(webView.getHeight()));
        macros.put("{xy_sdk_left}", Integer.toString(globalVisibleRect.left));
        macros.put("{xy_sdk_right}", Integer.toString(globalVisibleRect.right));
        macros.put("{xy_sdk_top}", Integer.toString(globalVisibleRect.top));
        macros.put("{xy_sdk_bottom}", Integer.toString(globalVisibleRect.bottom));
        macros.put("{xy_sdk_visible}", Boolean.toString(visible));
        response.impressionTrackReport(macros);
    }

    public void show() {
        // Renders and waits until the view is visible before loading, with the impression reported
        // automatically.
        render(true);
    }

    public void render() {
        // Renders at once with no automatic impression; the caller must call impressionReport.
        render(false);
    }

    /**
     * Needs a loaded response and a live WebView. The parameter is copied into the autoReport
     * field so that onPageFinished knows whether to schedule the impression report.
     */
    private void render(boolean autoReport) {
        if (!loaded || webView == null) {
            return;
        }
        rendered.set(false);
        // With a fixed ratio and autoShow, requestAd has already resized, so only the other cases
        // resize here.
        if (Float.isNaN(adSize.getAspectRatio()) || !autoShow) {
            resizeWebView();
        }
        handler.post(() -> {
            if(webView == null) {
                return;
            }
            Rect globalVisibleRect = new Rect();
            // With automatic reporting the load waits, polling every 100 ms, until the view has a
            // visible area, the WebView is shown and the window has focus; the polling goes on
            // until then or until destroy clears the handler.
            if (autoReport && (!getLocalVisibleRect(globalVisibleRect) || !webView.isShown() || !hasWindowFocus())) {
                handler.postDelayed(() -> render(true), 100);
                return;
            }

            this.autoReport = autoReport;
            reported.set(false);
            lastImpressionReportTime = 0;
            // resumeTimers acts on JavaScript timers of every WebView in the process.
            webView.resumeTimers();
            if (response.isHtmlUrl()) {
                webView.loadUrl(response.getHtmlUrl());
            } else {
                // Inline ads load CacheManager's HTML with an about:blank base URL.
                String html = CacheManager.preload(response);
                webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
            }
            // A refresh timer is set after each load.
            carousel();
        });
    }

    /**
     * The refresh delay is the response's seconds times 1000, so 30 gives 30000 ms; zero or less
     * sets no timer. While waiting, loading stays true so focus and visibility changes cannot
     * start a request. When it fires, only carousel mode clears loaded and retried and requests
     * again; otherwise loaded stays true and no new request starts.
     */
    private void carousel() {
        int millis = response.getBannerRefreshIntervalAfterSeconds() * 1000;
        if (millis > 0) {
            loading = true;
            handler.postDelayed(() -> {
                loading = false;
                if (carouselModeEnabled) {
                    loaded = false;
                    retried = 0;
                    requestAd();
                }
            }, millis);
        }
    }

    /**
     * Opens a clicked URL for this unit and response with the click macros; false means nothing
     * was opened and the click is not tracked.
     */
    final boolean open(String url, HashMap<String, String> macros) {
        return AdHelper.open(getContext(), trigger, adUnitId, response, url, true, macros);
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void init(Context context, AttributeSet attrs) {
        webView = new WebView(context) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
                }
                return super.onTouchEvent(event);
            }
        };
        videoController = new VideoController(webView);
        fullScreenHelper = new FullScreenHelper(webView);
        AdHelper.init(webView);
        AdHelper.init(webView.getSettings());
        // Exposes PriviLiaObject to page script under the name privilia.
        webView.addJavascriptInterface(priviLiaObject, "privilia");
        webView.setOnTouchListener(touchListener);
        webView.setDownloadListener(downloadListener);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdView);
        // Starts at 0x0; resizeWebView and onPageFinished set the real size later.
        addView(webView, new LayoutParams(0, 0));
        // A "close" event from the page follows the same hide rule as window.close().
        trigger.setAdCustomListener("close", data -> {
            if (onCloseListener == null || !onCloseListener.onClose()) {
                setVisibility(View.GONE);
            }
        });
        if (a != null) {
            // Explicit width and height in the layout win only when both are nonzero; otherwise
            // ad_size picks a preset.
            int width = a.getInt(R.styleable.AdView_ad_width, 0);
            int height = a.getInt(R.styleable.AdView_ad_height, 0);
            if (width != 0 && height != 0) {
                adSize = new AdSize(width, height);
            }
            adUnitId = a.getString(R.styleable.AdView_ad_unitId);
            if (adSize == null) {
                // Index 0 is BANNER and 1 to 7 are the NATIVE presets in order; -1 or any other
                // value leaves adSize null, and requestAd then does nothing until setAdSize.
                int type = a.getInt(R.styleable.AdView_ad_size, -1);
                switch (type) {
                    case 0:
                        adSize = AdSize.BANNER;
                        break;
                    case 1:
                        adSize = AdSize.NATIVE;
                        break;
                    case 2:
                        adSize = AdSize.NATIVE_2TO1;
                        break;
                    case 3:
                        adSize = AdSize.NATIVE_3TO2;
                        break;
                    case 4:
                        adSize = AdSize.NATIVE_16TO9;
                        break;
                    case 5:
                        adSize = AdSize.NATIVE_4TO3;
                        break;
                    case 6:
                        adSize = AdSize.NATIVE_1TO1;
                        break;
                    case 7:
                        adSize = AdSize.NATIVE_11TO4;
                        break;
                }
            }
            a.recycle();
        }
    }

    public void autoRetry(int autoRetryCount) {
        // Takes effect on the next failure; 0 disables retries.
        this.autoRetry = autoRetryCount;
    }

    public void loadAd(String adUnitId) {
        loadAd(adUnitId, true);
    }

    public void loadAd(String adUnitId, boolean autoShow) {
        // Only the first unit id is kept: a unit id from the layout or an earlier call makes this
        // return, even before the null check.
        if (this.adUnitId != null) {
            return;
        }
        if (adUnitId == null) {
            throw new IllegalArgumentException("adUnitId can't be null");
        }
        this.adUnitId = adUnitId;
        this.autoShow = autoShow;
        loading = false;
        loaded = false;
        retried = 0;
        // Posted so the request starts on the handler's looper after the caller returns.
        handler.post(() -> requestAd());
    }

    public boolean isLoaded() {
        return loaded;
    }

    private void requestAd() {
        // Called from loadAd, retries, carousel refreshes and focus or visibility changes; the
        // guards make the extra calls harmless while loading or loaded.
        if (loading || loaded || adUnitId == null || adSize == null || webView == null) {
            return;
        }
        loading = true;
        int width = adSize.getWidthInPixels();
        int height = adSize.getHeightInPixels();
        // With no fixed ratio the request uses the 2:1 native preset size.
        if (Float.isNaN(adSize.getAspectRatio())) {
            width = AdSize.NATIVE_2TO1.getWidthInPixels();
            height = AdSize.NATIVE_2TO1.getHeightInPixels();
        }
        if (!Float.isNaN(adSize.getAspectRatio()) && autoShow) {
            resizeWebView();
        }
        // Once laid out past the 1x1 placeholder, the WebView's real size is requested instead.
        if (webView.getWidth() > 1 && webView.getHeight() > 1) {
            width = webView.getWidth();
            height = webView.getHeight();
        }
        AdRequest.request(adUnitId, width, height, adCallback);
    }

    private void resizeWebView() {
        // Does nothing again until setAdSize clears resized.
        if (!resized.compareAndSet(false, true)) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        ViewGroup.LayoutParams webViewLayoutParams = webView.getLayoutParams();
        if (layoutParams == null) {
            // With no layout params from a parent, adSize is forced to the NATIVE preset.
            adSize = AdSize.NATIVE;
        }
        if (Float.isNaN(adSize.getAspectRatio())) {
            // No ratio: a 1x1 placeholder until onPageFinished switches to full width and content
            // height.
            webViewLayoutParams.width = 1;
            webViewLayoutParams.height = 1;
        } else if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT
                && layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // If both sides wrap content, the ad size's own pixel size is used.
            webViewLayoutParams.width = adSize.getWidthInPixels();
            webViewLayoutParams.height = adSize.getHeightInPixels();
        } else {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            Display defaultDisplay = wm.getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // getRealMetrics includes the system bars, so the screen size is the full display.
                defaultDisplay.getRealMetrics(dm);
            } else {
                defaultDisplay.getMetrics(dm);
            }
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Width wraps: height comes from the parent, or the screen height when the parent
                // height is negative (match_parent). Example: height 300 and ratio 2.0 give width
                // 600.
                webViewLayoutParams.height = layoutParams.height;
                if (webViewLayoutParams.height < 0) {
                    webViewLayoutParams.width = (int) (screenHeight * adSize.getAspectRatio());
                } else {
                    webViewLayoutParams.width = (int) (webViewLayoutParams.height * adSize.getAspectRatio());
                }
            } else if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Height wraps: width 1080 and ratio 16/9 give height 1080 / 1.777... = 607.
                webViewLayoutParams.width = layoutParams.width;
                if (webViewLayoutParams.width < 0) {
                    webViewLayoutParams.height = (int) (screenWidth / adSize.getAspectRatio());
                } else {
                    webViewLayoutParams.height = (int) (webViewLayoutParams.width / adSize.getAspectRatio());
                }
            } else {
                // Neither side wraps, so the parent's values are copied as they are.
                webViewLayoutParams.width = layoutParams.width;
                webViewLayoutParams.height = layoutParams.height;
            }
        }
        webView.setLayoutParams(webViewLayoutParams);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        // Clearing resized makes the next render or request size the view for the new ad size.
        this.adSize = adSize;
        resized.set(false);
    }

    protected boolean isCarouselModeEnabled() {
        return carouselModeEnabled;
    }

    protected void setCarouselModeEnabled(boolean carouselModeEnabled) {
        // Checked only when a refresh timer fires.
        this.carouselModeEnabled = carouselModeEnabled;
    }

    public boolean isAnimationEnabled() {
        return animationEnabled;
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        // Read at page start and finish, so it applies from the next page load.
        this.animationEnabled = animationEnabled;
    }

    public AdListener getAdListener() {
        return trigger.getAdListener();
    }

    public void setAdListener(AdListener adListener) {
        trigger.setAdListener(adListener);
    }

    public AdDefaultCustomListener getAdDefaultCustomListener() {
        return trigger.getAdDefaultCustomListener();
    }

    public void setAdDefaultCustomListener(AdDefaultCustomListener adDefaultCustomListener) {
        trigger.setAdDefaultCustomListener(adDefaultCustomListener);
    }

    public AdCustomListener getAdCustomListener(String event) {
        return trigger.getAdCustomListener(event);
    }

    public void setAdCustomListener(String event, AdCustomListener customListener) {
        trigger.setAdCustomListener(event, customListener);
    }

    public void removeAdCustomListener(String event) {
        trigger.removeAdCustomListener(event);
    }

    public OnCloseListener getOnCloseListener() {
        return onCloseListener;
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible with focus tries a request; the guards in requestAd stop it if loading
        // or loaded.
        if (visibility == View.VISIBLE && hasWindowFocus()) {
            requestAd();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // Each time the window gains focus, a request is tried and the closed event fires,
            // including the first time.
            requestAd();
            trigger.callOnAdClosed();
        }
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        // The layer type is set on the WebView as well as on this container.
        webView.setLayerType(layerType, paint);
        super.setLayerType(layerType, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroys the WebView here only if destroy() was called while the view was still
        // attached.
        if (webView != null && destroyed) {
            webView.destroy();
            webView = null;
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Marks the view destroyed so load results are dropped, cancels every pending retry, render
     * poll, refresh and impression timer, and drops the listeners.
     */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            AdHelper.destroy(webView);
            // When still attached, or below API 19, the WebView is kept here; onDetachedFromWindow
            // destroys it later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isAttachedToWindow()) {
                webView.destroy();
                webView = null;
            }
        }
        trigger.setAdListener(null);
        trigger.setAdDefaultCustomListener(null);
        trigger.removeAllAdCustomListener();
        if (videoController != null) {
            videoController.setAdVideoListener(null);
            videoController = null;
        }
        onCloseListener = null;
    }

    public void pause() {
        // Delegated to AdHelper with the current WebView, which is null after destroy.
        AdHelper.pause(webView);
    }

    public void resume() {
        AdHelper.resume(webView);
    }

    protected VideoController getVideoController() {
        return videoController;
    }

    /**
     * Return true to keep the view shown on close; false, or no listener, sets it to GONE.
     */
    public interface OnCloseListener {
        boolean onClose();
    }
}
