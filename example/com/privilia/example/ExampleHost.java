package com.privilia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/**
 * The host's part that Robolectric does not do by itself: it starts the stand-in server, drives
 * the example activity, finishes the WebViews' pages, taps the banner, starts the activities that
 * the SDK asks for, and prints what the listeners heard and what the server received.
 * Run with: mvn -B -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        StubServer server = StubServer.shared();
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().windowFocusChanged(true).get();
        WebView banner = (WebView) app.adView.getChildAt(0);

        idleUntil(() -> shadowOf(banner).getLastLoadDataWithBaseURL() != null);
        finishPage(banner, "about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        idleUntil(() -> has(server, "/track/impression?unit=banner"));

        tap(banner, 40, 20);
        shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, server.url() + "/landing/banner");
        idleUntil(() -> has(server, "/track/click?unit=banner"));
        start();

        idleUntil(() -> app.interstitial.isLoaded());
        app.showInterstitial();
        Activity interstitial = start();
        WebView page = (WebView) ((ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(0);
        finishPage(page, "about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        idleUntil(() -> has(server, "/track/impression?unit=interstitial"));
        idleUntil(() -> has(server, "/receive/event"));

        System.out.println("\n=== What the app's listeners heard");
        ExampleActivity.heard.forEach(System.out::println);
        System.out.println("\n=== What the stand-in server received");
        server.requests().forEach(System.out::println);
    }

    private static boolean has(StubServer server, String prefix) {
        return server.requests().stream().anyMatch(r -> r.path.startsWith(prefix));
    }

    /** Runs the main looper, 50 ms at a time, while background requests finish, for up to 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Robolectric's WebView loads nothing and measures itself as 0x0: tell its client that the
     * page started and finished, then give it its parent's size as a real one would take.
     */
    public static void finishPage(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View parent = (View) webView.getParent();
        webView.setRight(parent.getWidth());
        webView.setBottom(parent.getHeight());
    }

    /** One quick tap: down and up at the same place. */
    public static void tap(WebView webView, float x, float y) {
        long now = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Starts the activity that the SDK asked for, as the system would. */
    public static Activity start() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> target = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(target, intent).setup().windowFocusChanged(true).get();
    }
}
