package so.plotline.insights.Tasks;

import android.os.AsyncTask;

/** Runs the library's background tasks side by side on the shared pool. */
public class TaskExecutor {
    public static void execute(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
