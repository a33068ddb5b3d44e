package com.privilia.ads.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class AdActivity extends Activity {
  private WebView webView;
  private AdResponse response;
  private static boolean animationEnabled;
  private final AnimationHelper animationHelper = new AnimationHelper();
  private FullScreenHelper fullScreenHelper;
  private static boolean fullScreenEnabled = true;
  private static int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  private String lastUrl = null;
  private AtomicBoolean impressed = new AtomicBoolean(false);
  private final WebViewClient webViewClient = new WebViewClient() {
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      handler.cancel();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      impressed.set(false);
      if (animationEnabled && null != webView) {
        if (!animationHelper.isFirst()) {
          return;
        }
        animationHelper.prepareAnimation(webView, AdActivity.this);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      if (!impressed.compareAndSet(false, true)) {
        return;
      }
      if (animationEnabled && null != webView) {
        if (!animationHelper.isFirst()) {
          return;
        }
        animationHelper.startAnimation(webView, AdActivity.this);
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (animationEnabled) {
        if (!url.equals(lastUrl)) {
          animationHelper.setFirst(true);
          lastUrl = url;
        } else {
          animationHelper.setFirst(false);
        }
      }
      if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://") || url.toLowerCase().startsWith("javascript:")) {
        return super.shouldOverrideUrlLoading(view, url);
      }
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        if (webView.getHitTestResult() == null) finish();
      } catch (ActivityNotFoundException ex) {
        Logging.w("AdActivity.shouldOverrideUrlLoading", ex);
      }
      return true;
    }
  };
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

  private DownloadListener downloadListener = (url, userAgent, contentDisposition, mimeType, contentLength) -> DownloadHelper.download(Uri.parse(url), response);

  public static boolean isAnimationEnabled() {
    return animationEnabled;
  }

  public static void setAnimationEnabled(boolean animationEnabled) {
    AdActivity.animationEnabled = animationEnabled;
  }

  public static boolean isFullScreenEnabled() {
    return fullScreenEnabled;
  }

  public static void setFullScreenEnabled(boolean fullScreenEnabled) {
    AdActivity.fullScreenEnabled = fullScreenEnabled;
  }

  public static int getOrientation() {
    return orientation;
  }

  public static void setOrientation(int orientation) {
    AdActivity.orientation = orientation;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ViewGroup decor = (ViewGroup) getWindow().getDecorView();
    if (fullScreenEnabled) {
      decor.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_FULLSCREEN
      );
      getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN
              , WindowManager.LayoutParams.FLAG_FULLSCREEN
      );
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    ViewGroup container = getWindow().findViewById(android.R.id.content);

    Intent intent = getIntent();
    try {
      response = new AdResponse(intent.getStringExtra("data"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Uri uri = intent.getData();

    webView = new WebView(this);
    container.addView(webView, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    ));

    this.fullScreenHelper = new FullScreenHelper(webView);
    AdHelper.init(webView);

    AdHelper.init(webView.getSettings());
    webView.setWebChromeClient(this.webChromeClient);
    webView.setWebViewClient(this.webViewClient);
    webView.setDownloadListener(this.downloadListener);
    webView.resumeTimers();
    webView.loadUrl(uri.toString());

    AndroidBug5497Workaround.assistActivity(this);
  }

  @Override
  public void onBackPressed() {
    if (webView.canGoBack()) {
      if (animationEnabled) {
        animationHelper.setGoBack(true);
        animationHelper.setFirst(true);
      }
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    webView.destroy();
    webView = null;
  }

  @Override
  protected void onDestroy() {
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
    try {
      if ((orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) && getRequestedOrientation() != orientation) {
        setRequestedOrientation(orientation);
      }
    } catch (Exception e) {
    }
  }
}
