/*
 * Drives VideoController through a Robolectric WebView in both directions. Controls going out are
 * checked as the JavaScript URL last loaded into the shadow WebView. Page events coming in are
 * faked by calling the interface object registered as "priviliaVideoEventTrigger", just as the
 * page's script would. Recorder turns each listener callback into a short string in heard and
 * insists on the main thread, so tests idle the main looper before reading heard. Tracker hits are
 * read back from the server that Fixture supplies, and one test runs the real privilia.js asset in
 * Rhino against a fake page.
 */
package com.privilia.ads.sdk;

import static com.privilia.example.ExampleHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoControllerTest {
    /**
     * Complete metadata with every field. Its duration of 30 is where the "load 30.0" entries come
     * from, and one test drops the volume field to make it incomplete.
     */
    private static final String METADATA = "{\"currentTime\":0,\"duration\":30,\"videoWidth\":640,\"videoHeight\":360,"
            + "\"autoplay\":true,\"muted\":false,\"volume\":1}";
    private StubServer server;
    private WebView webView;
    private VideoController controller;
    private VideoController.Trigger page;
    /**
     * Filled only by Recorder on the main thread and read by the assertions after the looper is
     * idled.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Fixture.server();
        webView = new WebView(RuntimeEnvironment.getApplication());
        Fixture.activity().setContentView(webView);
        controller = new VideoController(webView);
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        String unit = new String(Files.readAllBytes(Paths.get("stubs/server/units/rewarded.json")), StandardCharsets.UTF_8);
        // Replacing {SERVER} with this server's URL makes any URLs in the unit point here, where
        // the tracking assertions look for them.
        controller.init(new AdResponse(unit.replace("{SERVER}", server.url())));
        controller.setAdVideoListener(new Recorder(heard));
        // By this point the controller has registered its bridge object on the WebView, and
        // fetching it through the shadow lets each test call it directly as page code would.
        page = (VideoController.Trigger) shadowOf(webView).getJavascriptInterface("priviliaVideoEventTrigger");
    }

    @Test
    public void controlsLoadTheirJavaScript() {
        controller.play();
        // Each control becomes a loadUrl of JavaScript that acts on the first matching video
        // element. Only the suffix is checked, so the element lookup before "[0]" can change
        // without breaking this test.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("[0].play();"));
        controller.pause();
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("[0].pause();"));
        controller.mute(true);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("[0].muted = true;"));
    }

    @Test
    public void pageEventsReachTheListenerOnTheMainThreadAndTheTrackers() throws Exception {
        // The bridge calls come from a thread other than main, as JavaScript bridge calls do; the
        // controller must move them onto the main looper before the listener sees them.
        Thread bridge = new Thread(() -> {
            page.callOnVideoLoad(METADATA);
            page.callOnVideoStart();
            page.callOnVideoTimeUpdate(30, 30);
            page.callOnVideoEnd();
            // The second end is delivered and tracked again rather than dropped: heard holds "end"
            // twice and the ended tracker is hit twice.
            page.callOnVideoEnd();
            page.callOnVideoBreak();
        });
        bridge.start();
        bridge.join();
        // Nothing has arrived yet because each event was posted to the main looper, which
        // Robolectric holds until idled.
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("load 30.0", "start", "time 30.0", "end", "end", "break"), heard);
        // Tracker requests go out asynchronously, so this polls until both ended hits and the
        // break hit have reached the server.
        idleUntil(() -> Fixture.count(server, "/track/video-ended") == 2 && Fixture.has(server, "/track/video-break"));
        assertTrue(Fixture.has(server, "/track/video-begin"));
        // The two ended hits differ only in type, 1 and 3, and both carry a time and duration of
        // 30, matching the last time update of (30, 30).
        assertTrue(Fixture.has(server, "/track/video-ended?time=30.0&duration=30.0&type=1&status=1"));
        assertTrue(Fixture.has(server, "/track/video-ended?time=30.0&duration=30.0&type=3&status=1"));
    }

    @Test
    public void aListenerClearedBeforeItsEventRunsHearsNothing() {
        // The event is queued before the listener is cleared. The controller reads the listener
        // when the posted task runs, so a null listener at that moment means no callback and no
        // exception.
        page.callOnVideoPlay();
        controller.setAdVideoListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void metadataWithoutAFieldIsRejectedAndTheNextLoadTriesAgain() {
        // Dropping volume makes the metadata incomplete. It is rejected as a whole rather than
        // kept in part, and the rejection does not stick: the next complete load is accepted.
        page.callOnVideoLoad(METADATA.replace(",\"volume\":1", ""));
        assertNull(controller.getMetadata());
        page.callOnVideoLoad(METADATA);
        assertEquals(30.0, controller.getMetadata().getDuration(), 0);
    }

    @Test
    public void theDefaultScriptReportsWhatAVideoDidBeforeItCameIn() throws Exception {
        // A Rhino Context is bound to the current thread and must be exited in the finally block,
        // even if the script throws.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        List<?> events;
        try {
            Scriptable scope = js.initStandardObjects();
            // A fake page with one video already loaded (readyState 4) and playing, a window
            // holding a trigger that pushes onto events, and a document whose tag lookup returns
            // that video. Because addEventListener does nothing, events records only what the
            // script reports as it attaches, not later events.
            js.evaluateString(scope, "var events = [];"
                    + "var video = {readyState: 4, paused: false, currentTime: 0, duration: 30, videoWidth: 640,"
                    + " videoHeight: 360, autoplay: true, muted: false, volume: 1, addEventListener: function () {}};"
                    + "var window = {priviliaVideoEventTrigger: {callOnVideoLoad: function (m) { events.push(m); },"
                    + " callOnVideoStart: function () { events.push('start'); }, callOnVideoPlay: function () { events.push('play'); }}};"
                    + "var document = {getElementsByTagName: function () { return [video]; },"
                    + " getElementsByClassName: function () { return []; }};", "page", 1, null);
            js.evaluateString(scope, new String(Files.readAllBytes(Paths.get("src/main/assets/privilia.js")),
                    StandardCharsets.UTF_8), "privilia.js", 1, null);
            // Rhino's native array implements java.util.List, hence the cast.
            events = (List<?>) scope.get("events", scope);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        // Entry 0 is the metadata string the script built; it is followed by start and then play,
        // because the video was already playing when the script attached.
        assertEquals(Arrays.asList("start", "play"), events.subList(1, 3));
        // Passing the script's own string to the real trigger checks that it parses into a
        // complete Metadata, with duration 30 giving "load 30.0".
        page.callOnVideoLoad((String) events.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("load 30.0"), heard);
    }

    /**
     * A listener that records each callback as a short string. Any call made off the main thread
     * throws before recording, so the later list comparison fails.
     */
    static final class Recorder implements AdVideoListener {
        private final List<String> heard;

        Recorder(List<String> heard) {
            this.heard = heard;
        }

        private void add(String event) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            heard.add(event);
        }

        public void onVideoLoad(VideoController.Metadata metadata) {
            add("load " + metadata.getDuration());
        }

        public void onVideoStart() {
            add("start");
        }

        public void onVideoPlay() {
            add("play");
        }

        public void onVideoPause() {
            add("pause");
        }

        public void onVideoEnd() {
            add("end");
        }

        /**
         * Records only that the callback happened, not the volume or mute values.
         */
        public void onVideoVolumeChange(double volume, boolean muted) {
            add("volume");
        }

        public void onVideoTimeUpdate(double currentTime, double duration) {
            add("time " + currentTime);
        }

        public void onVideoError() {
            add("error");
        }

        public void onVideoBreak() {
            add("break");
        }
    }
}
