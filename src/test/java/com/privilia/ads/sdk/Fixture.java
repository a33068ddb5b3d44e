/*
 * Shared setup for the SDK tests: it readies the shared stub server and the SDK, builds a focused
 * activity, counts server requests by path prefix and records listener callbacks. server must run
 * in each test's setup before any SDK object is made. It repoints SDK's static context at the
 * current test's Application and clears the cached database adapters.
 */
package com.privilia.ads.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** The stand-in with remote logging at WARN, the SDK started once per run, and a listener that records. */
final class Fixture {
    static StubServer server() throws Exception {
        StubServer server = StubServer.shared();
        server.loggingLevel = "WARN";
        SDK.init(RuntimeEnvironment.getApplication());
        // A process has one Application; Robolectric makes one per test while SDK.init holds the first.
        ReflectionHelpers.setStaticField(SDK.class, "context", RuntimeEnvironment.getApplication());
        // Clearing the adapters makes CacheManager and DownloadHelper open new ones on the current
        // context, rather than keep one bound to an earlier test's Application.
        ReflectionHelpers.setStaticField(CacheManager.class, "adapter", null);
        ReflectionHelpers.setStaticField(DownloadHelper.class, "adapter", null);
        return server;
    }

    static Activity activity() {
        // setup creates, starts and resumes the activity, which is then given window focus.
        return Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    }

    /**
     * Matching by prefix lets tests ignore trailing query parameters they do not check, such as
     * the w and h of an impression.
     */
    static boolean has(StubServer server, String prefix) {
        return server.requests().stream().anyMatch(r -> r.path.startsWith(prefix));
    }

    static long count(StubServer server, String prefix) {
        return server.requests().stream().filter(r -> r.path.startsWith(prefix)).count();
    }

    /**
     * Adds one word per callback, in call order. The list is synchronized because tests poll it
     * while SDK callbacks add to it.
     */
    static final class Heard implements AdListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        public void onAdLoaded() {
            events.add("loaded");
        }

        public void onAdFailedToLoad(Exception e) {
            events.add("failed");
        }

        public void onAdRendered() {
            events.add("rendered");
        }

        public void onAdImpressionFinished() {
            events.add("impression");
        }

        public void onAdImpressionReceivedError(int errorCode, String description) {
            events.add("error");
        }

        public void onAdClicked() {
            events.add("clicked");
        }

        public void onAdOpened() {
            events.add("opened");
        }

        public void onAdLeftApplication() {
            events.add("left");
        }

        public void onAdClosed() {
            events.add("closed");
        }
    }
}
