/*
 * Robolectric tests of crash capture against a stub backend. With crash analytics switched on, an
 * uncaught exception is written as a JSON file in CrashHandler.crashDir holding the thread name,
 * stack trace and breadcrumbs; uploadPendingCrashes posts it to /v1/sdk/crashes and removes the
 * file. The second test shows the switch being read when the content provider starts, and that
 * with it off a crash writes nothing.
 */
package so.plotline.insights.Crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import backend.StubBackend;
import so.plotline.insights.Plotline;
import so.plotline.insights.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    Context context;
    StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.connect();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Resets the switch so a test that turned it on does not leave it on for the next one.
        PlotlineCrashInitProvider.setCrashAnalyticsEnabled(context, false);
        backend.stop();
    }

    /**
     * Joining the thread means the default uncaught handler has finished before the caller
     * inspects the crash dir.
     */
    static void crashOn(String threadName) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, threadName);
        thread.start();
        thread.join();
    }

    @Test
    public void aCrashIsStoredWithItsBreadcrumbsThenSentAndRemoved() throws Exception {
        PlotlineCrashInitProvider.setCrashAnalyticsEnabled(context, true);
        BreadcrumbLogger.logScreen("CheckoutActivity");
        BreadcrumbLogger.logEvent("pay_clicked");
        crashOn("worker");

        // Exactly one file: the one crash on the worker thread.
        File[] files = CrashHandler.crashDir(context).listFiles();
        assertEquals(1, files.length);
        JSONObject crash = new JSONObject(CrashHandler.read(files[0]));
        assertEquals("worker", crash.getString("thread"));
        assertTrue(crash.getString("stackTrace").contains("boom"));
        assertTrue(crash.getString("breadcrumbs").contains("CheckoutActivity"));

        CrashHandler.uploadPendingCrashes(context);
        // The upload is asynchronous, so this waits until the file is gone before counting what
        // the backend received.
        TestBackend.idleUntil(() -> !files[0].exists());
        assertFalse(files[0].exists());
        assertEquals(1, backend.received("/v1/sdk/crashes").size());
        assertTrue(backend.received("/v1/sdk/crashes").get(0).body.contains("CheckoutActivity"));
    }

    @Test
    public void theSwitchHoldsAtAppStartAndOffWritesNothing() throws Exception {
        PlotlineCrashInitProvider.setCrashAnalyticsEnabled(context, true);
        CrashHandler.uninstall(); // a new process: nothing installed yet
        // Creating the provider stands in for app start; with the switch on it must install
        // CrashHandler as the default handler.
        Robolectric.setupContentProvider(PlotlineCrashInitProvider.class);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        PlotlineCrashInitProvider.setCrashAnalyticsEnabled(context, false);
        // Starting again with the switch off must leave the crash unrecorded, not even creating
        // the crash directory.
        Robolectric.setupContentProvider(PlotlineCrashInitProvider.class);
        crashOn("worker");
        assertFalse(CrashHandler.crashDir(context).exists());
    }
}
