package so.plotline.insights;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import backend.StubBackend;

public class TestBackend {
    /** Starts the stub backend with one API key and points the library at it, as init does. */
    public static StubBackend connect() throws Exception {
        File data = File.createTempFile("backend", ".json");
        Files.write(data.toPath(), "{\"key1\": {}}".getBytes());
        StubBackend backend = new StubBackend(data.getPath());
        Plotline plotline = Plotline.getInstance();
        plotline.context = RuntimeEnvironment.getApplication();
        plotline.endpoint = backend.endpoint();
        plotline.apiKey = "key1";
        plotline.userId = "u1";
        return backend;
    }

    /** Runs the main looper's due work until done, five seconds at most; whether it is done. */
    public static boolean idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.call();
    }

    /** Forgets the last test's start (database, lifecycle callback, init), as on a new app. */
    public static void freshStart() {
        Plotline plotline = Plotline.getInstance();
        plotline.db = null;
        plotline.activityCallback = null;
        plotline.setInitialized(false);
    }
}
