/*
 * Drives an AdView inside a Robolectric activity against the stub server, covering loading,
 * rendering, impression and click tracking, retries, destruction, page events and carousel
 * refresh. Each test takes the shared server and a focused activity from Fixture, and a Heard
 * listener records the callbacks in order so they can be compared. Time on the main looper only
 * moves when idle is called, while server replies arrive on other threads. For that reason the
 * tests mix looper idling with short real sleeps, and the shown helper returns only once the
 * WebView has been given its markup.
 */
package com.privilia.ads.sdk;

import static com.privilia.example.ExampleHost.finishPage;
import static com.privilia.example.ExampleHost.idleUntil;
import static com.privilia.example.ExampleHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    private StubServer server;
    private Activity activity;
    private final Fixture.Heard heard = new Fixture.Heard();

    @Before
    public void setUp() throws Exception {
        server = Fixture.server();
        activity = Fixture.activity();
    }

    /**
     * Builds a banner view with the recording listener, puts it on screen and loads the unit. It
     * returns once the view has handed markup to its WebView, so callers start with the ad's page
     * in place.
     */
    private AdView shown(String unit) throws Exception {
        AdView view = new AdView(activity);
        view.setAdSize(AdSize.BANNER);
        view.setAdListener(heard);
        activity.setContentView(view);
        view.loadAd(unit);
        idleUntil(() -> shadowOf(view.webView).getLastLoadDataWithBaseURL() != null);
        return view;
    }

    /**
     * Moves the main looper's clock forward by millis and runs whatever falls due. With 0 it runs
     * only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loadsRendersAndReportsTheImpression() throws Exception {
        AdView view = shown("banner");
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("/sdk/ad")
                && r.body.contains("\"unit_id\":\"banner\"") && r.body.contains("\"width\":")));
        assertTrue(shadowOf(view.webView).getLastLoadDataWithBaseURL().data.contains("Banner ad"));
        assertFalse("file pages reach no other files or origins", view.webView.getSettings().getAllowFileAccessFromFileURLs()
                || view.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        // The impression request appears only after the page has finished and one second of looper
        // time has passed.
        finishPage(view.webView, "about:blank");
        idle(1000);
        idleUntil(() -> Fixture.has(server, "/track/impression?unit=banner"));
        // The impression URL carries the WebView's measured size, so a view measured 320 by 50
        // would produce a path ending in &w=320&h=50.
        String expected = "/track/impression?unit=banner&w=" + view.webView.getWidth() + "&h=" + view.webView.getHeight();
        assertTrue(Fixture.has(server, expected));
        assertEquals(Arrays.asList("loaded", "rendered", "impression"), heard.events);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aNullUnitIsRefused() {
        new AdView(activity).loadAd(null);
    }

    @Test
    public void aUnitWithoutAdRetriesWithDoublingWaits() throws Exception {
        AdView view = new AdView(activity);
        view.setAdSize(AdSize.BANNER);
        view.setAdListener(heard);
        // Two retries after the first attempt give three failures in all, which is what the final
        // assertion expects.
        view.autoRetry(2);
        view.loadAd("no-such-unit");
        // The waits double: the first failure waits 1000 ms, the second 2000 ms and the third 4000
        // ms. At each step the clock is moved to one millisecond short of the wait, and real time
        // is given for any stray reply. The failure count must not have grown by then, and the
        // last millisecond lets the retry fire.
        for (int failures = 1, wait = 1000; failures <= 3; failures++, wait *= 2) {
            final int expected = failures;
            settle(() -> heard.events.size() == expected);
            idle(wait - 1);
            Thread.sleep(200);
            idle(0);
            assertEquals(expected, heard.events.size());
            idle(1);
        }
        // After the third failure no further retry may arrive, so the list must still hold exactly
        // three failures.
        Thread.sleep(200);
        idle(0);
        assertEquals(Arrays.asList("failed", "failed", "failed"), heard.events);
    }

    /** Waits for background replies without moving the main looper's clock. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 rounds of 20 ms, about four seconds of real time. Each idle(0) runs due
        // main-thread work, such as listener callbacks, without advancing the clock.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle(0);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aQuickTapThenNavigationOpensTheAdAndReportsTheClick() throws Exception {
        AdView view = shown("banner");
        WebViewClient client = shadowOf(view.webView).getWebViewClient();
        String link = server.url() + "/landing/banner";
        // A tap made before finishPage still causes the navigation to be intercepted, but no click
        // tracking is sent for it.
        tap(view.webView, 30, 12);
        assertTrue("a tap before the page finished is swallowed", client.shouldOverrideUrlLoading(view.webView, link));
        assertFalse(Fixture.has(server, "/track/click"));

        finishPage(view.webView, "about:blank");
        assertFalse("without a tap the page navigates", client.shouldOverrideUrlLoading(view.webView, link));

        // Once the page has finished, a tap followed by navigation counts as a click. The click
        // path carries the tap position, 30 and 12 in both coordinate pairs, and the landing link
        // is opened in AdActivity.
        tap(view.webView, 30, 12);
        assertTrue(client.shouldOverrideUrlLoading(view.webView, link));
        idleUntil(() -> Fixture.has(server, "/track/click?unit=banner&dx=30&dy=12&ux=30&uy=12"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(link, started.getDataString());
        assertTrue(heard.events.containsAll(Arrays.asList("opened", "clicked")));
        assertFalse("a later navigation of the page's own is no click", client.shouldOverrideUrlLoading(view.webView, link));
    }

    @Test
    public void aDestroyedViewRequestsNoMoreAndDropsAReplyOnItsWay() throws Exception {
        AdView view = shown("banner");
        // Carousel mode schedules a refresh, and destroy must cancel it. Moving the clock 30
        // seconds, the refresh interval shown by the carousel test, must bring no new /sdk/ad
        // request.
        view.setCarouselModeEnabled(true);
        long before = Fixture.count(server, "/sdk/ad");
        view.destroy();
        idle(30000);
        Thread.sleep(300);
        idle(0);
        assertEquals("the refresh was called off", before, Fixture.count(server, "/sdk/ad"));

        // The second view is destroyed right after its request goes out, so the reply reaches a
        // destroyed view. The test passes if handling that reply throws nothing.
        AdView other = new AdView(activity);
        other.setAdSize(AdSize.BANNER);
        activity.setContentView(other);
        other.loadAd("banner");
        idle(0);
        other.destroy();
        settle(() -> Fixture.count(server, "/sdk/ad") > before);
        Thread.sleep(300);
        idle(0); // the reply comes to a destroyed view
    }

    @Test
    public void pageEventsReachTheirListeners() throws Exception {
        AdView view = shown("banner");
        // The page's JavaScript bridge is registered under the name privilia, and calling dispatch
        // on it acts as the page sending an event.
        AdView.PriviLiaObject page = (AdView.PriviLiaObject) shadowOf(view.webView).getJavascriptInterface("privilia");
        List<String> events = new ArrayList<>();
        // The named listener takes reward. Any other event name falls to the default listener,
        // which also receives the event name.
        view.setAdCustomListener("reward", data -> events.add("reward " + data));
        view.setAdDefaultCustomListener((event, data) -> events.add(event + " " + data));
        page.dispatch("reward", "5");
        page.dispatch("other", "x");
        // The close listener's return value decides the outcome: true keeps the view visible, and
        // false lets it hide itself with GONE. Close events never reach the custom listeners, as
        // the recorded list shows.
        view.setOnCloseListener(() -> true);
        page.dispatch("close", "");
        idle(0);
        assertEquals(Arrays.asList("reward 5", "other x"), events);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.setOnCloseListener(() -> false);
        page.dispatch("close", "");
        idle(0);
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void carouselModeRequestsANewAdAfterTheRefreshInterval() throws Exception {
        AdView view = shown("banner");
        view.setCarouselModeEnabled(true);
        long before = Fixture.count(server, "/sdk/ad");
        // The refresh fires at 30 seconds. At 29 seconds, even with real time allowed for a
        // request in flight, the count is unchanged. One more second brings exactly one new
        // request.
        idle(29000);
        Thread.sleep(300);
        assertEquals(before, Fixture.count(server, "/sdk/ad"));
        idle(1000);
        idleUntil(() -> Fixture.count(server, "/sdk/ad") == before + 1);
    }
}
