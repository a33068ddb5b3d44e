/*
 * Small checks of the tracking helpers. CryptHandler output must read back through
 * StubServer.decrypt. TrackingWorker runs tasks on its looper, or elsewhere before the looper is
 * up, and there is one worker per module. PreferenceUtils writes go through the worker, and
 * NetworkUtils stores the clock offset and follows connectivity. DeviceIdListener's output depends
 * on MdidSdkHelper.deviceResult.
 */
package unnamed;

import static com.privilia.example.ExampleHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.privilia.ads.sdk.http.CryptHandler;
import com.reyun.tracking.common.ModuleType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingUtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void encryptedBodiesAreWhatTheStandInReads() throws Exception {
        // The escaped é checks that a non-ASCII character survives the UTF-8 round trip.
        String json = "{\"unit_id\":\"banner\",\"text\":\"h\\u00e9llo\"}";
        assertEquals(json, StubServer.decrypt(new CryptHandler().handle(json.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void theWorkerRunsTasksOnItsLooperOnceItIsUp() throws Exception {
        TrackingWorker worker = new TrackingWorker();
        idleUntil(() -> worker.handler != null);
        List<Looper> ran = new CopyOnWriteArrayList<>();
        worker.post(() -> ran.add(Looper.myLooper()));
        // At 200 ms the delayed task cannot have run by the first check or by the 100 ms sleep, so
        // exactly one entry is expected there.
        worker.postDelayed(() -> ran.add(Looper.myLooper()), 200);
        idleUntil(() -> ran.size() == 1);
        Thread.sleep(100);
        assertEquals(1, ran.size());
        idleUntil(() -> ran.size() == 2);
        assertEquals(Arrays.asList(worker.handler.getLooper(), worker.handler.getLooper()), ran);

        // With no handler, both the plain and the delayed post still run, on some thread other
        // than the caller's.
        worker.handler = null; // as before its looper is up
        List<Thread> threads = new CopyOnWriteArrayList<>();
        worker.post(() -> threads.add(Thread.currentThread()));
        worker.postDelayed(() -> threads.add(Thread.currentThread()), 100);
        idleUntil(() -> threads.size() == 2);
        assertFalse(threads.contains(Thread.currentThread()));
    }

    @Test
    public void oneWorkerPerModule() {
        assertSame(TrackingWorker.getInstance(ModuleType.Tracking), TrackingWorker.getInstance(ModuleType.Tracking));
    }

    @Test
    public void preferencesWriteThroughTheWorkerAndReadBack() throws Exception {
        // "other" is written first so that, after putLong, its absence shows the file was cleared;
        // the two-argument getString then gives "_default_".
        app.getSharedPreferences("p", 0).edit().putString("other", "x").commit();
        PreferenceUtils.putLong(app, "p", "count", 5);
        // The write goes through the worker, so the test polls for it.
        idleUntil(() -> PreferenceUtils.getLong(app, "p", "count", 0) == 5);
        assertEquals("the file is cleared first", "_default_", PreferenceUtils.getString(app, "p", "other"));
        PreferenceUtils.putString(app, "p", "name", "value");
        idleUntil(() -> "value".equals(PreferenceUtils.getString(app, "p", "name", null)));
    }

    @Test
    public void networkUtilsStoreTheClockOffsetAndFollowConnectivity() throws Exception {
        // The offset is the server ts minus the local clock. Five seconds ahead gives at most
        // 5000, and the lower bound of 4000 leaves room for the time between the two clock reads.
        NetworkUtils.saveInterval(new JSONObject().put("ts", System.currentTimeMillis() + 5000), app);
        long interval = PreferenceUtils.getLong(app, "reyunchannel_interval", "interval", 0);
        assertTrue(interval > 4000 && interval <= 5000);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts connected; marking every network disconnected turns the check false.
        assertTrue(NetworkUtils.isNetworkConnected(app));
        TrackingCoreTest.connected(connectivity, NetworkInfo.State.DISCONNECTED);
        assertFalse(NetworkUtils.isNetworkConnected(app));
    }

    @Test
    public void deviceIdsReachTheCallbackAndErrorsGiveUnknown() {
        List<String> ids = new ArrayList<>();
        DeviceIdListener listener = new DeviceIdListener((oaid, vaid, aaid, udid) -> ids.addAll(Arrays.asList(oaid, vaid, aaid, udid)));
        listener.getDeviceIds(app);
        assertEquals(4, ids.size());
        assertFalse(ids.contains("unknown"));
        ids.clear();
        // An error code makes the listener report "unknown" for all four ids.
        MdidSdkHelper.deviceResult = 1008612;
        try {
            listener.getDeviceIds(app);
            assertEquals(Arrays.asList("unknown", "unknown", "unknown", "unknown"), ids);
            ids.clear();
            MdidSdkHelper.deviceResult = 1008614; // the ids come later, through OnSupport
            listener.getDeviceIds(app);
        } finally {
            // A static field that lives for the whole process, so it is reset even when an
            // assertion fails.
            MdidSdkHelper.deviceResult = 0;
        }
        assertTrue(ids.isEmpty());
    }
}
