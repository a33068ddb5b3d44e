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
    public void aCompletedDownloadStartsTheInstallerAndForgetsTheRow() throws Exception {
        DownloadHelper.registerReceiver(); // on this test's Application, as SDK.init does on the first
        String url = server.url() + "/files/app.apk";
        DownloadHelper.download(Uri.parse(url), new AdResponse("{\"package_name\":\"com.example.app\",\"version_code\":3}"));
        DownloadDBAdapter db = new DownloadDBAdapter(SDK.getContext()).open();
        DownloadDBAdapter.Result row = db.query(url);
        assertEquals(Uri.parse(url), ReflectionHelpers.getField(downloads.getRequest(row.id), "mUri"));
        assertEquals("com.example.app", row.packageName);
        assertEquals(3, row.version);

        SDK.getContext().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, row.id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("app.apk", install.getData().getLastPathSegment());
        assertNull(db.query(url));
    }

    @Test
    public void gdtDownloadFetchesTheClickAndDownloadsItsLink() throws Exception {
        new AdResponse("{\"package_name\":\"com.example.gdt\"}").gdtDownload(server.url() + "/gdt/click?id=1");
        DownloadDBAdapter db = new DownloadDBAdapter(SDK.getContext()).open();
        idleUntil(() -> db.query(server.url() + "/files/app.apk") != null);
        assertEquals("com.example.gdt", db.query(server.url() + "/files/app.apk").packageName);
    }
}
