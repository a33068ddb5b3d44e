package com.privilia.ads.sdk;

import static com.privilia.example.ExampleHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    public void jsPathAndPreloadsAreFetchedOnceAndServedFromFiles() throws Exception {
        String js = server.url() + "/files/ad.js";
        String css = server.url() + "/files/interstitial.css";
        AdResponse response = new AdResponse("{\"js_path\":\"" + js + "\",\"preloads\":[\"" + css
                + "\"],\"html\":\"<link href='" + css + "'>\"}");
        CacheManager.cache(response.getJsPath());
        CacheManager.cache(response.getPreloads());
        idleUntil(() -> CacheManager.get(js) != null && CacheManager.get(css) != null);
        assertTrue(CacheManager.get(js).startsWith("file://"));
        assertEquals("window.priviliaAdScript = true;\n",
                new String(Files.readAllBytes(new File(Uri.parse(CacheManager.get(js)).getPath()).toPath())));
        assertEquals("<link href='" + CacheManager.get(css) + "'>", CacheManager.preload(response));
        long fetched = Fixture.count(server, "/files/ad.js");
        CacheManager.cache(js);
        Thread.sleep(300);
        assertEquals(fetched, Fixture.count(server, "/files/ad.js"));
        assertNull(CacheManager.get(null));
    }

    @Test
    public void cleanDropsEntriesOverADayOldAndUnreadForAnHour() throws Exception {
        // A clean runs at most once a day per process, and an earlier test may have run one.
        ReflectionHelpers.setStaticField(CacheDBAdapter.class, "lastCleanTime", 0L);
        long now = System.currentTimeMillis();
        CacheDBAdapter db = new CacheDBAdapter(SDK.getContext()).open();
        File stale = entry(db, "https://cdn.example/stale", now - 25 * 3600_000L, now - 2 * 3600_000L);
        File read = entry(db, "https://cdn.example/read", now - 25 * 3600_000L, now - 600_000L);
        File fresh = entry(db, "https://cdn.example/fresh", now - 3600_000L, now - 2 * 3600_000L);
        db.clean();
        assertFalse(stale.exists());
        assertTrue(read.exists() && fresh.exists());
        assertNull(db.query("https://cdn.example/stale"));
        assertNotNull(db.query("https://cdn.example/fresh"));
        File later = entry(db, "https://cdn.example/later", now - 25 * 3600_000L, now - 2 * 3600_000L);
        db.clean();
        assertTrue("not twice a day", later.exists());
    }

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
