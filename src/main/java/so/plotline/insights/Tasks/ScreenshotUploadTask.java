/*
 * Deletes a screenshot's local file on a background thread once its upload has ended, sent or not.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.io.File;

import so.plotline.insights.Helpers.DebugHelper;

/** Ends a screenshot's upload, sent or not: deletes the local file. */
public class ScreenshotUploadTask extends AsyncTask<Void, Void, Void> {
    public final String filePath;

    public ScreenshotUploadTask(String filePath) {
        this.filePath = filePath;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            File file = new File(filePath);
            // A missing file needs nothing; a file that will not delete now is marked for deletion
            // when the JVM exits, and any exception is logged, not thrown.
            if (file.exists() && !file.delete()) file.deleteOnExit();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }
}
