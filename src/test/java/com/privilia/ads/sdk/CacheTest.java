/*
 * Tests the file cache used by interstitial ads and the two database adapters. Preloads and
 * scripts are downloaded once and then served as file URLs, a lookup that finds nothing leaves no
 * cursor unclosed, and clean removes old, unread entries at most once a day. Setup resets SDK
 * state through Fixture. The clean test writes rows straight through CacheDBAdapter.update with
 * chosen timestamps.
 */
package com.privilia.ads.sdk;

import static com.privilia.example.ExampleHost.finishPage;
import static com.privilia.example.ExampleHost.idleUntil;
import static com.privilia.example.ExampleHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Fixture.server();
    }

    @Test
    public void anAdsPreloadAndScriptAreFetchedOnceAndServedFromFiles() throws Exception {
        String js = server.url() + "/files/ad.js";
        String css = server.url() + "/files/interstitial.css";
        int before = server.requests().size();
        InterstitialAd ad = new InterstitialAd("interstitial");
        // Waits until both the ad and its script are cached, so that the page built by show can
        // point at local files.
        idleUntil(() -> ad.isLoaded() && CacheManager.get(js) != null);
        ad.show();
        WebView page = (WebView) ((ViewGroup) start().findViewById(android.R.id.content)).getChildAt(0);
        // The stylesheet is referenced in the markup by its cached file URL. The script is
        // injected after the page finishes, by its cached file URL with the unit appended as a
        // query.
        assertTrue(CacheManager.get(css).startsWith("file://"));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("href=\"" + CacheManager.get(css) + "\""));
        finishPage(page, "about:blank");
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("js.src='" + CacheManager.get(js) + "?unit=interstitial'"));
        idleUntil(ad::isLoaded); // the next ad, requested once this one is shown
        // Only requests made during this test are counted, starting from the size noted before the
        // ad was created. The ad loaded after show must not fetch either file again.
        List<StubServer.Request> requests = server.requests().subList(before, server.requests().size());
        assertEquals(1, requests.stream().filter(r -> r.path.equals("/files/ad.js")).count());
        assertEquals(1, requests.stream().filter(r -> r.path.equals("/files/interstitial.css")).count());
    }

    @Test
    @Config(shadows = ShadowCloseGuard.class)
    public void aLookUpThatFindsNothingLeavesNoCursorOpen() throws Exception {
        ShadowCloseGuard.reset();
        // Both a CacheManager lookup and a direct DownloadDBAdapter query for an unknown URL
        // return null. ShadowCloseGuard collects objects dropped without being closed, and none of
        // them may mention a cursor.
        assertNull(CacheManager.get(server.url() + "/files/none"));
        assertNull(new DownloadDBAdapter(SDK.getContext()).open().query(server.url() + "/files/none"));
        assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(t -> String.valueOf(t.getMessage()).contains("Cursor")));
    }

    @Test
    public void cleanDropsEntriesOverADayOldAndUnreadForAnHour() throws Exception {
        // A clean runs at most once a day per process, and an earlier test may have run one.
        ReflectionHelpers.setStaticField(CacheDBAdapter.class, "lastCleanTime", 0L);
        long now = System.currentTimeMillis();
        CacheDBAdapter db = new CacheDBAdapter(SDK.getContext()).open();
        // These cases follow a 24-hour age limit and a one-hour read limit. Stale is 25 hours old
        // and was last read 2 hours ago, so it goes. Read is 25 hours old but was read 10 minutes
        // ago, so it stays. Fresh is only 1 hour old, so it stays although it has been unread for
        // 2 hours.
        File stale = entry(db, "https://cdn.example/stale", now - 25 * 3600_000L, now - 2 * 3600_000L);
        File read = entry(db, "https://cdn.example/read", now - 25 * 3600_000L, now - 600_000L);
        File fresh = entry(db, "https://cdn.example/fresh", now - 3600_000L, now - 2 * 3600_000L);
        db.clean();
        assertFalse(stale.exists());
        assertTrue(read.exists() && fresh.exists());
        assertNull(db.query("https://cdn.example/stale"));
        assertNotNull(db.query("https://cdn.example/fresh"));
        // This entry qualifies for removal, but it is added after a clean has already run, so a
        // second clean on the same day leaves it in place.
        File later = entry(db, "https://cdn.example/later", now - 25 * 3600_000L, now - 2 * 3600_000L);
        db.clean();
        assertTrue("not twice a day", later.exists());
    }

    /**
     * Creates a real temporary file for each row so the test can see whether clean deleted it.
     * Date and lastAccessed are epoch milliseconds.
     */
    private static File entry(CacheDBAdapter db, String url, long date, long lastAccessed) throws Exception {
        File file = File.createTempFile("cache", ".bin");
        CacheDBAdapter.Result result = new CacheDBAdapter.Result();
        result.url = url;
        result.date = date;
        result.lastAccessed = lastAccessed;
        result.filename = file.getAbsolutePath();
        db.update(result);
        return file;
    }
}
