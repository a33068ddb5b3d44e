/*
 * Tests full-screen ads: InterstitialAd, SplashAd and RewardedVideoAd load in the background, and
 * show starts InterstitialAdActivity. The activity reports impressions and clicks, handles page
 * events and passes on video callbacks. The shown helper waits for the load, calls show, runs the
 * main looper and then starts the activity that show asked for. Stored ads live in the
 * privilia_cache preferences under the unit name, with a matching _date key that the tests write
 * or read to check the loading rules.
 */
package com.privilia.ads.sdk;

import static com.privilia.example.ExampleHost.finishPage;
import static com.privilia.example.ExampleHost.idleUntil;
import static com.privilia.example.ExampleHost.start;
import static com.privilia.example.ExampleHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private StubServer server;
    private final Fixture.Heard heard = new Fixture.Heard();

    @Before
    public void setUp() throws Exception {
        server = Fixture.server();
    }

    private InterstitialAdActivity shown(InterstitialAd ad) throws Exception {
        // The listener is set before waiting so the loaded callback is recorded. start is expected
        // to return the activity that show launched.
        ad.setAdListener(heard);
        idleUntil(ad::isLoaded);
        ad.show();
        shadowOf(Looper.getMainLooper()).idle();
        return (InterstitialAdActivity) start();
    }

    /**
     * The ad's WebView is the first child of the activity's content view.
     */
    private static WebView page(InterstitialAdActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aShownAdReportsItsImpressionAndItsClickThenCloses() throws Exception {
        InterstitialAdActivity activity = shown(new InterstitialAd("interstitial"));
        WebView page = page(activity);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Interstitial ad"));
        finishPage(page, "about:blank");
        // As with AdView, the impression follows a finished page and one second of looper time,
        // and its URL carries the page width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        idleUntil(() -> Fixture.has(server, "/track/impression?unit=interstitial&w=" + page.getWidth()));

        // A tap followed by navigation counts as a click whose path holds the tap position, 10 and
        // 20. An ordinary click like this one finishes the activity.
        tap(page, 10, 20);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.url() + "/landing/interstitial"));
        idleUntil(() -> Fixture.has(server, "/track/click?unit=interstitial&dx=10&dy=20"));
        assertTrue(activity.isFinishing());
        assertTrue(heard.events.containsAll(Arrays.asList("loaded", "opened", "rendered", "impression", "clicked")));
    }

    @Test
    public void aDownloadClickKeepsTheInterstitialOpen() throws Exception {
        InterstitialAdActivity activity = shown(new InterstitialAd("action-6"));
        WebView page = page(activity);
        finishPage(page, "about:blank");
        tap(page, 5, 5);
        // The action-6 unit's click goes to an APK link. After the click is reported, the activity
        // stays open.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.url() + "/files/app.apk"));
        idleUntil(() -> Fixture.has(server, "/track/click?unit=action-6"));
        assertFalse(activity.isFinishing());
        assertFalse("a later navigation of the page's own is no click",
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.url() + "/landing/action-6"));
    }

    @Test
    public void thePageCloseEventFinishesTheActivityAndFiresOnAdClosed() throws Exception {
        InterstitialAdActivity activity = shown(new InterstitialAd("interstitial"));
        ((InterstitialAdActivity.PriviLiaObject) shadowOf(page(activity)).getJavascriptInterface("privilia")).dispatch("close", "");
        // The page's close event finishes the activity. onAdClosed is only seen after onDestroy
        // runs, so the test calls it directly.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        activity.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.events.contains("closed"));
    }

    @Test
    public void anAdIsLoadedOnlyOnceEveryPreloadIsCached() throws Exception {
        // An ad counts as loaded only when every preload file is cached. The test deletes the
        // cached stylesheet file and makes the server answer it with status 500. A new ad then
        // stores its reply, shown by a newer interstitial_date, and asks for the file again, yet
        // stays unloaded. Once the stylesheet is cached again, the ad becomes loaded.
        String css = server.url() + "/files/interstitial.css";
        idleUntil(new InterstitialAd("interstitial")::isLoaded);
        String cached = CacheManager.get(css);
        assertNotNull("the preload is cached once the ad is loaded", cached);
        new File(Uri.parse(cached).getPath()).delete();
        server.status("/files/interstitial.css", 500);
        try {
            long stored = prefs().getLong("interstitial_date", 0), requests = Fixture.count(server, "/files/interstitial.css");
            InterstitialAd ad = new InterstitialAd("interstitial");
            idleUntil(() -> prefs().getLong("interstitial_date", 0) > stored && Fixture.count(server, "/files/interstitial.css") > requests);
            assertFalse(ad.isLoaded());
            server.status("/files/interstitial.css", 0);
            CacheManager.cache(css);
            idleUntil(ad::isLoaded);
        } finally {
            // The failing status is undone here so that other tests sharing the server get the
            // stylesheet.
            server.status("/files/interstitial.css", 0);
        }
    }

    @Test
    public void aStoredAdOverAnHourOldIsNotUsed() throws Exception {
        long now = System.currentTimeMillis();
        // Stored replies are valid for one hour. A reply stored 59 minutes ago makes the ad loaded
        // at construction, while one stored 61 minutes ago is ignored.
        prefs().edit().putString("stored", "{}").putLong("stored_date", now - 3600_000L + 60_000L).apply();
        assertTrue(new InterstitialAd("stored").isLoaded());
        prefs().edit().putString("stale", "{}").putLong("stale_date", now - 3600_000L - 60_000L).apply();
        assertFalse(new InterstitialAd("stale").isLoaded());
    }

    @Test
    public void showGivesUpWhenNothingLoadsInTime() throws Exception {
        InterstitialAd ad = new InterstitialAd("no-fill");
        // show(500) waits up to 500 ms for a load. The no-fill unit never loads, so two seconds of
        // looper time in 200 ms steps pass without any activity being started.
        ad.show(500);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aSplashAdShowsInPortraitAndIsNotRequestedAgain() throws Exception {
        InterstitialAdActivity activity = shown(new SplashAd("rewarded"));
        // A splash ad asks for portrait orientation and, unlike an interstitial, requests no next
        // ad once shown. The /sdk/ad count therefore stays the same over half a second of real
        // time.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        long requests = Fixture.count(server, "/sdk/ad");
        Thread.sleep(500);
        assertEquals(requests, Fixture.count(server, "/sdk/ad"));
    }

    @Test
    public void aRewardedVideoAdHandsItsVideoListenerToTheActivity() throws Exception {
        RewardedVideoAd ad = new RewardedVideoAd("rewarded");
        List<String> video = new ArrayList<>();
        // The video listener is set before show so that the activity receives it.
        ad.setAdVideoListener(new VideoControllerTest.Recorder(video));
        InterstitialAdActivity activity = shown(ad);
        // The page is told to play its video by script. A call to callOnVideoStart on the
        // priviliaVideoEventTrigger bridge, followed by a looper run, produces exactly one start
        // on the listener.
        assertTrue(shadowOf(page(activity)).getLastLoadedUrl().contains(".play()"));
        ((VideoController.Trigger) shadowOf(page(activity)).getJavascriptInterface("priviliaVideoEventTrigger")).callOnVideoStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("start"), video);
    }

    /**
     * The preferences file where loaded ad replies and their store times are kept.
     */
    private static SharedPreferences prefs() {
        return SDK.getContext().getSharedPreferences("privilia_cache", Context.MODE_PRIVATE);
    }
}
