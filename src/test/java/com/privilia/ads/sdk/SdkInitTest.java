/*
 * Tests SDK start-up: the configuration request and the remote log level, the crash handler that
 * logs to the server and then passes the crash on, and that init after the first call changes
 * nothing. Remote logging begins only once the configuration reply has arrived. The logging tests
 * therefore first probe with error entries until a /sdk/logging post appears.
 */
package com.privilia.ads.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Fixture.server();
    }

    @Test
    public void theConfiguredLevelDecidesWhatIsPosted() throws Exception {
        // The configuration request carries device details, including the model, and must appear
        // within ten seconds.
        assertNotNull(server.await(r -> r.path.equals("/sdk/configuration") && r.body.contains("\"model\""), 10000));
        awaitRemoteLogging();
        // With the stub server's level at WARN, the info entry is held back and the error entry is
        // posted. The posted entry carries its tag and the device model.
        Logging.i("LevelTest", "info entry");
        Logging.e("LevelTest", "error entry");
        StubServer.Request error = server.await(r -> r.body.contains("error entry"), 5000);
        assertNotNull(error);
        assertTrue(error.body.contains("\"tag\":\"LevelTest\"") && error.body.contains("\"model\":"));
        assertFalse(server.requests().stream().anyMatch(r -> r.body.contains("info entry")));
    }

    @Test
    public void crashesAreLoggedThenHandedOn() throws Exception {
        List<Throwable> handed = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A recording default handler is installed before CrashHandler is made. The test expects
        // that same exception object to reach it, and the previous default is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        try {
            awaitRemoteLogging();
            CrashHandler handler = new CrashHandler();
            RuntimeException crash = new RuntimeException("boom-crash");
            handler.uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handed.get(0));
            assertNotNull(server.await(r -> r.path.equals("/sdk/logging") && r.body.contains("boom-crash")
                    && r.body.contains("\"tag\":\"CrashHandler\""), 10000));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Entries made before the configuration reply arrives are not posted: wait for it. */
    private void awaitRemoteLogging() throws InterruptedException {
        // Sends at most 100 probes, 50 ms apart, for about five seconds. Each probe is an error
        // entry so that it passes the WARN level.
        for (int i = 0; i < 100 && !Fixture.has(server, "/sdk/logging"); i++) {
            Logging.e("LevelProbe", "probe");
            Thread.sleep(50);
        }
    }

    @Test
    public void laterInitsChangeNothing() {
        Context first = SDK.getContext();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // Neither a null context nor a different wrapper replaces the context or the
        // uncaught-exception handler set by the first init.
        SDK.init(null);
        SDK.init(new ContextWrapper(RuntimeEnvironment.getApplication()));
        assertSame(first, SDK.getContext());
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
    }
}
