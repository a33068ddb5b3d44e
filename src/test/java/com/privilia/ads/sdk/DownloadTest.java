/*
 * Tests the download path for app installs. DownloadHelper queues a request with Android's
 * DownloadManager and records the URL, package name and version in DownloadDBAdapter. A completion
 * broadcast then either starts the package installer or not, and the row is removed in both cases.
 * Robolectric's shadow download manager lets the test set each request's status and send the
 * broadcast by hand. A second test starts from a click on an ad response with action 9.
 */
package com.privilia.ads.sdk;

import static com.privilia.example.ExampleHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private StubServer server;
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        server = Fixture.server();
        downloads = shadowOf((DownloadManager) SDK.getContext().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void aCompletedDownloadStartsTheInstallerAFailedOneDoesNot() throws Exception {
        DownloadHelper.registerReceiver(); // on this test's Application, as SDK.init does on the first
        String url = server.url() + "/files/app.apk";
        DownloadHelper.download(Uri.parse(url), new AdResponse("{\"package_name\":\"com.example.app\",\"version_code\":3}"));
        DownloadDBAdapter db = new DownloadDBAdapter(SDK.getContext()).open();
        DownloadDBAdapter.Result row = db.query(url);
        // The queued request's URI is read from its mUri field by reflection. The package name and
        // version come from the ad response.
        assertEquals(Uri.parse(url), ReflectionHelpers.getField(downloads.getRequest(row.id), "mUri"));
        assertEquals("com.example.app", row.packageName);
        assertEquals(3, row.version);

        // A successful status leads to an ACTION_VIEW intent with the APK MIME type and a content
        // URI, and the row is deleted afterwards.
        Intent install = complete(row.id, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertNull(db.query(url));

        // A failed download starts no activity, and its row is removed as well.
        String bare = server.url() + "/"; // no last path segment to name the file with
        DownloadHelper.download(Uri.parse(bare), new AdResponse("{}"));
        assertNull(complete(db.query(bare).id, DownloadManager.STATUS_FAILED));
        assertNull(db.query(bare));
    }

    /**
     * Marks the request with the given status and broadcasts completion with its id. It then runs
     * the main looper so the receiver handles the broadcast, and returns the next started activity
     * or null.
     */
    private Intent complete(long id, int status) {
        shadowOf(downloads.getRequest(id)).setStatus(status);
        SDK.getContext().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aGdtClickFetchesTheClickAndDownloadsItsLink() throws Exception {
        AdResponse response = new AdResponse("{\"action\":9,\"package_name\":\"com.example.gdt\"}");
        DownloadDBAdapter db = new DownloadDBAdapter(SDK.getContext()).open(); // made before the click's thread opens it
        // The click URL is fetched on another thread, and the file link found in its reply is
        // queued as a download. The test therefore polls the table for that link.
        AdHelper.open(SDK.getContext(), new AdEventTrigger(), "unit", response, server.url() + "/gdt/click?id=1", true, new HashMap<>());
        idleUntil(() -> db.query(server.url() + "/files/app.apk") != null);
        assertEquals("com.example.gdt", db.query(server.url() + "/files/app.apk").packageName);
    }
}
