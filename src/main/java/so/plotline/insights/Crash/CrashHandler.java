/*
 * Puts itself in front of the default uncaught-exception handler: install records the existing
 * default as previous, at most once per process. On a crash, writeCrash builds a JSON object from
 * the exception text, the stack trace, the thread name, the time and BreadcrumbLogger's list, and
 * saves it as one file. The previous handler then runs even when writing fails, so the platform's
 * usual crash handling still happens. uploadPendingCrashes later reads each file through read and
 * posts it on a background task, keeping a file until the backend answers with success.
 */
package so.plotline.insights.Crash;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;
import retrofit2.Response;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Writes each uncaught exception, with the breadcrumbs, as a JSON file under the app's files dir
 * and hands it on to the handler that was the default before; the files are sent later.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String CRASH_DIR = "plotline_crashes";
    /**
     * The handler currently in charge; null before install and after uninstall.
     */
    static CrashHandler installed;

    final Context context;
    /**
     * May be null when no default handler was set; uncaughtException then only writes the file.
     */
    final Thread.UncaughtExceptionHandler previous;

    CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    public static synchronized void install(Context context) {
        if (installed != null) return;
        // The application context is kept, so the handler does not hold on to an activity for the
        // life of the process.
        installed = new CrashHandler(context.getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }

    /** A handler that another one has wrapped since stays in the chain, but only hands on. */
    public static synchronized void uninstall() {
        if (installed == null) return;
        // The previous handler is restored only if nothing replaced this one since; otherwise the
        // chain stays intact and installed == this fails, so this handler just forwards.
        if (Thread.getDefaultUncaughtExceptionHandler() == installed) {
            Thread.setDefaultUncaughtExceptionHandler(installed.previous);
        }
        installed = null;
    }

    public static File crashDir(Context context) {
        return new File(context.getFilesDir(), CRASH_DIR);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            if (installed == this) writeCrash(thread, throwable);
        } catch (Exception e) {
            DebugHelper.logException(e);
        } finally {
            // In finally, so the crash reaches the earlier handler even when building or writing
            // the file throws.
            if (previous != null) previous.uncaughtException(thread, throwable);
        }
    }

    void writeCrash(Thread thread, Throwable throwable) throws Exception {
        long time = System.currentTimeMillis();
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        JSONObject crash = new JSONObject()
                .put("exception", String.valueOf(throwable))
                .put("stackTrace", trace.toString())
                .put("thread", thread.getName())
                .put("time", time)
                .put("breadcrumbs", BreadcrumbLogger.getBreadcrumbs());
        File dir = crashDir(context);
        // With no directory the crash is dropped without a file, but it is still handed on.
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        // Time plus thread id in the name keeps two threads that crash in the same millisecond
        // from overwriting each other's file.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "crash_" + time + "_" + thread.getId() + ".json"))) {
            out.write(crash.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static String read(File file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop through the > 0 test.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Sends each stored crash in the background and deletes those the backend accepted. */
    public static void uploadPendingCrashes(Context context) {
        final Context appContext = context.getApplicationContext();
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // listFiles gives null when the directory does not exist yet, meaning no crash was
                // ever written.
                File[] files = crashDir(appContext).listFiles();
                if (files == null) return null;
                for (File file : files) {
                    try {
                        String json = read(file);
                        Response<ResponseBody> response = ApiClient.post("v1/sdk/crashes", new JSONObject(json)).execute();
                        if (response.body() != null) response.body().close();
                        // Only a successful response deletes the file; failed or throwing uploads
                        // leave it for the next call.
                        if (response.isSuccessful()) file.delete();
                        else ApiClient.logApiFailure("crashes", "HTTP " + response.code());
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }
                return null;
            }
        });
    }
}
