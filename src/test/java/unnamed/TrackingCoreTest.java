/*
 * Exercises TrackingCore end to end against the shared StubServer: what init sends, event
 * timestamps corrected by the stored clock offset, records held in the database while offline and
 * later sent as one batch, the heart beat starting and stopping with the foreground, repeated init
 * and exit, crash capture and what exit leaves behind. Every test begins with a fresh init and
 * ends with an exit, and the teardown waits until context is null so the next init starts over.
 * Most effects happen on the tracking worker, so results are awaited through server.await or
 * idleUntil. They are then read from server requests, the records table, shared preferences and
 * TrackingCore's static fields.
 */
package unnamed;

import static com.privilia.example.ExampleHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.reyun.tracking.common.ModuleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingCoreTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // This sets the system properties that point the tracking library at this server, so it
        // has to run before TrackingCore is first touched.
        server = StubServer.shared();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.GET_TASKS");
        TrackingCore.init(app, "appkey");
    }

    /**
     * Exit finishes asynchronously, so the wait on context is what makes the next test's init
     * start from scratch. The crash test also calls this directly.
     */
    @After // while this test's Application lives: a started core changes nothing on init
    public void stop() throws InterruptedException {
        TrackingCore.exit();
        idleUntil(() -> TrackingCore.context == null);
    }

    /**
     * Waits up to 10 s for a single-event post whose decrypted body contains the text. On a
     * timeout it returns null, so a caller that reads .body fails with a NullPointerException.
     */
    private StubServer.Request event(String text) throws InterruptedException {
        return server.await(r -> r.path.startsWith("/receive/event") && r.body.contains(text), 10000);
    }

    /** The state of the record whose data holds the text: 0 pending, 1 being sent, -1 none. */
    private static int state(String text) {
        // LIKE with % on both sides matches the text anywhere in data, and only the first matching
        // row is read. A record that has been sent and deleted also reads as -1.
        try (Cursor c = TrackingDbManager.getInstance(ModuleType.Tracking).getReadableDatabase()
                .rawQuery("SELECT state FROM records WHERE data LIKE ?", new String[]{"%" + text + "%"})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /**
     * Works on a snapshot of the requests, in arrival order, so index 0 is the earliest matching
     * batch.
     */
    private List<StubServer.Request> batches(String text) {
        return server.requests().stream().filter(r -> r.path.equals("/receive/batch") && r.body.contains(text))
                .collect(Collectors.toList());
    }

    @Test
    public void initAsksTheTimeSendsTheAppListAndGetsTheDeviceIds() throws Exception {
        // Init reports the app key to gettime and the package name to applist on its own; the test
        // only waits for them.
        assertNotNull(server.await(r -> r.path.equals("/receive/gettime") && r.body.contains("appkey"), 10000));
        assertNotNull(server.await(r -> r.path.equals("/receive/applist") && r.body.contains(app.getPackageName()), 10000));
        // The gettime reply's ts is turned into the offset stored under
        // reyunchannel_interval/interval, which arrives some time after the request.
        idleUntil(() -> app.getSharedPreferences("reyunchannel_interval", 0).contains("interval"));
        List<String> ids = new ArrayList<>();
        // MdidSdkHelper hands out the same ids for the whole process, so a fresh query's oaid must
        // equal the one init saved in SessionStore.
        new DeviceIdListener((oaid, vaid, aaid, udid) -> ids.add(oaid)).getDeviceIds(app);
        assertEquals(ids.get(0), SessionStore.get());
        assertTrue(TrackingCore.foregroundWatcher.isAlive());
        assertNotNull("foreground: the heart beat runs", TrackingCore.heartBeatTask);
    }

    @Test
    public void anEventGoesOutCorrectedByTheClockOffsetAndLeavesTheDatabase() throws Exception {
        // A one-hour offset is added to the local clock at send time. With before = 1,000,000 ms,
        // ts must be at least 4,600,000.
        app.getSharedPreferences("reyunchannel_interval", 0).edit().putLong("interval", 3600_000L).commit();
        long before = System.currentTimeMillis();
        // The attribute map becomes the record's "context" object.
        TrackingCore.setEvent("pay", Collections.singletonMap("amount", 3));
        JSONObject record = new JSONObject(event("\"what\":\"pay\"").body);
        assertEquals("appkey", record.getString("appid"));
        assertEquals(SessionStore.get(), record.getString("oaid"));
        assertEquals(3, record.getJSONObject("context").getInt("amount"));
        assertTrue(record.getLong("ts") >= before + 3600_000L);
        // A sent record is deleted, so its state turns to -1.
        idleUntil(() -> state("\"pay\"") == -1);
    }

    @Test
    public void withoutDeviceIdOrNetworkEventsWaitForOneBatch() throws Exception {
        // offline-1 is recorded with no device id and offline-2 with no network. Neither is sent
        // on its own; both wait in state 0.
        SessionStore.save(null, false);
        TrackingCore.setEvent("offline-1", null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        connected(connectivity, NetworkInfo.State.DISCONNECTED);
        SessionStore.save("oaid-9", false);
        TrackingCore.setEvent("offline-2", null);
        idleUntil(() -> state("offline-1") == 0 && state("offline-2") == 0);
        // The first batch attempt is made to fail with a 500.
        server.status("/receive/batch", 500);
        try {
            connected(connectivity, NetworkInfo.State.CONNECTED);
            // With the network back, the arrival of the device ids sends the pending records as
            // one batch.
            new DeviceIdCallbackImpl().onDeviceIds("oaid-9", "v", "a", "u");
            idleUntil(() -> batches("offline-1").size() == 1);
            idleUntil(() -> state("offline-1") == 0); // a failed batch is pending again
        } finally {
            // Reset in finally because the server is shared with every later test in the process.
            server.status("/receive/batch", 0);
        }
        TrackingCore.flush();
        // The second flush finds the records in state 1, already sent, and does not send them
        // again, so exactly two batches exist: the failed one and the successful retry. The sleep
        // gives any duplicate time to show up before counting.
        TrackingCore.flush(); // before the reply: the records are on their way already
        idleUntil(() -> state("offline-1") == -1 && state("offline-2") == -1);
        Thread.sleep(300);
        List<StubServer.Request> batches = batches("offline-1");
        assertEquals(2, batches.size());
        // Index 1 is the successful retry. Its offline-1 entry carries oaid-9, so the device id is
        // filled in at send time rather than when the event was recorded.
        JSONObject first = new JSONObject(batches.get(1).body).getJSONArray("data").getJSONObject(0);
        assertEquals("offline-1", first.getString("what"));
        assertEquals("recorded without a device id", "oaid-9", first.getString("oaid"));
        assertTrue(batches.get(1).body.contains("offline-2") && batches.get(1).body.contains("\"from\":\"tkio\""));
        assertFalse(server.requests().stream().anyMatch(r -> r.path.equals("/receive/event") && r.body.contains("offline-")));
    }

    /**
     * Marks every network the ConnectivityManager reports with the given state. TrackingUtilsTest
     * uses this too.
     */
    static void connected(ConnectivityManager connectivity, NetworkInfo.State state) {
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(state);
        }
    }

    @Test
    public void theHeartBeatFollowsTheForeground() throws Exception {
        // Run directly, one heart beat sends an event whose context duration is 10.
        new HeartBeatTask().run();
        assertEquals(10, new JSONObject(event("\"what\":\"heartbeat\"").body).getJSONObject("context").getInt("duration"));

        // Calling the receiver directly stops the heart beat at once; the broadcasts below are
        // delivered through the main looper, hence the polling.
        new HomeKeyReceiver().onReceive(app, new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertNull(TrackingCore.heartBeatTask);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleUntil(() -> TrackingCore.heartBeatTask != null);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleUntil(() -> TrackingCore.heartBeatTask == null);

        // Resuming an activity starts the heart beat through the lifecycle callbacks that init
        // registered.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertNotNull("an activity resumed starts it", TrackingCore.heartBeatTask);
        // A record held back for lack of a device id; pausing the activity then sends it as a
        // batch.
        SessionStore.save(null, false);
        TrackingCore.setEvent("before-pause", null);
        SessionStore.save("oaid-9", false);
        activity.pause();
        idleUntil(() -> server.requests().stream().anyMatch(r -> r.path.equals("/receive/batch") && r.body.contains("before-pause")));

        // A process list that shows the app as cached makes the foreground watcher conclude the
        // app has left. It then stops the heart beat and sets heartBeatStopped.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        idleUntil(() -> TrackingCore.heartBeatTask == null);
        assertTrue("the watcher saw the app leave", TrackingCore.heartBeatStopped);
    }

    @Test
    public void initTwiceOrAfterExitLeavesOneOfEachAndACrashIsRecordedOnceThenHandedOn() throws Exception {
        // Exits setUp's core first, then runs init, exit, init, init to cover both re-init after
        // exit and a double init.
        stop();
        List<Throwable> handed = new ArrayList<>();
        // Installed before init, so the handler that init sets up finds this one and passes
        // crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        TrackingCore.init(app, "appkey");
        stop();
        TrackingCore.init(app, "appkey");
        TrackingCore.init(app, "appkey");
        // Exactly one screen-off receiver and one ActivityLifecycleListener remain, which shows
        // that neither re-init nor a double init registers twice.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        assertEquals(1, callbacks.stream().filter(c -> c instanceof ActivityLifecycleListener).count());
        IllegalStateException crash = new IllegalStateException("kaboom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(Collections.singletonList(crash), handed);
        assertNotNull(event("kaboom"));
        // After the sleep, exactly one kaboom event proves the crash handler did not wrap itself
        // across the repeated inits.
        Thread.sleep(300);
        assertEquals(1, server.requests().stream().filter(r -> r.path.equals("/receive/event") && r.body.contains("kaboom")).count());
    }

    @Test
    public void exitReleasesEverythingAndTheNextInitSendsWhatItCutShort() throws Exception {
        // The worker's handler stays null until its looper thread is up, so the test waits before
        // posting.
        TrackingWorker worker = TrackingWorker.getInstance(ModuleType.Tracking);
        idleUntil(() -> worker.handler != null);
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the worker so that the event's send and the exit both queue behind this task.
        worker.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        TrackingCore.setEvent("last-words", null); // its send is queued behind the exit
        TrackingCore.exit();
        busy.countDown();
        idleUntil(() -> TrackingCore.context == null);
        assertNull(TrackingCore.appKey);
        assertNull(TrackingCore.heartBeatTask);
        assertNull(TrackingCore.foregroundWatcher);
        // Exit drops the worker, so getInstance builds a new one.
        assertNotSame(worker, TrackingWorker.getInstance(ModuleType.Tracking));
        TrackingCore.init(app, "appkey");
        // The event that exit cut short stayed in the database. The next init sends it as a batch,
        // never as a single event.
        idleUntil(() -> batches("last-words").size() == 1);
        assertFalse(server.requests().stream().anyMatch(r -> r.path.equals("/receive/event") && r.body.contains("last-words")));
    }
}
