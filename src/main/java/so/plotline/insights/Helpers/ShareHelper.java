/*
 * Shares text, an image given as base64, or both, through the Android share sheet. share parses
 * the JSON into a SharePayload and runs a ShareTask. The task writes any image to a cache file off
 * the main thread and exposes it through FileProvider. On the main thread it turns the payload and
 * URI into a ShareSpec and an ACTION_SEND chooser intent. A static flag records that a chooser was
 * launched, so other code can consume that fact once.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

import so.plotline.insights.Tasks.TaskExecutor;

public class ShareHelper {

    /**
     * Set just before the chooser starts and cleared by consumePendingShare; volatile, so a write
     * on one thread is seen by reads on others.
     */
    public static volatile boolean pendingShare = false;

    /**
     * parsePayload builds these from optString results, which fall back to an empty string for
     * missing keys, so an empty string here means absent.
     */
    public static class SharePayload {
        public final String text;
        public final String imageBase64;
        public final String mimeType;

        public SharePayload(String text, String imageBase64, String mimeType) {
            this.text = text;
            this.imageBase64 = imageBase64;
            this.mimeType = mimeType;
        }

        public boolean hasText() {
            return !text.isEmpty();
        }

        public boolean hasImage() {
            return !imageBase64.isEmpty();
        }
    }

    /**
     * Holds the intent action, MIME type, optional extra text, whether an image stream is
     * attached, and flags to add; createShareIntent turns it into an Intent.
     */
    public static class ShareSpec {
        public final String action;
        public final String type;
        public final String text;
        public final boolean hasStream;
        public final int flags;

        public ShareSpec(String action, String type, String text, boolean hasStream, int flags) {
            this.action = action;
            this.type = type;
            this.text = text;
            this.hasStream = hasStream;
            this.flags = flags;
        }
    }

    public static void markPendingShare() {
        pendingShare = true;
    }

    /**
     * Returns whether a share was marked and clears the flag, so a second call returns false until
     * markPendingShare runs again.
     */
    public static boolean consumePendingShare() {
        boolean pending = pendingShare;
        pendingShare = false;
        return pending;
    }

    public static SharePayload parsePayload(String shareDataJson) {
        // Null, empty or whitespace-only input yields no payload.
        if (shareDataJson == null || shareDataJson.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(shareDataJson);
            String text = json.optString("text", "");
            String imageBase64 = json.optString("imageBase64", "").trim();

            // Only a data URL prefix is stripped: "data:image/png;base64,xyz" becomes "xyz", while
            // a plain base64 string is kept whole.
            int commaIndex = imageBase64.startsWith("data:") ? imageBase64.indexOf(",") : -1;
            if (commaIndex >= 0) {
                imageBase64 = imageBase64.substring(commaIndex + 1);
            }

            String mimeType = json.optString("mimeType", "");
            // Any missing or non-image type falls back: "text/plain" or "" both become
            // "image/png".
            if (!mimeType.startsWith("image/")) {
                mimeType = "image/png";
            }

            // Whitespace-only text is stored as "", so hasText is false. A payload with neither
            // text nor image falls through and returns null.
            SharePayload payload = new SharePayload(text.trim().isEmpty() ? "" : text, imageBase64, mimeType);
            if (payload.hasText() || payload.hasImage()) {
                return payload;
            }
        } catch (Exception e) {
            // Malformed JSON makes the JSONObject constructor throw, which is reported as no
            // payload.
            return null;
        }
        return null;
    }

    /**
     * hasImage means an image file was actually written and has a URI, not just that the payload
     * carried image data.
     */
    public static ShareSpec buildShareSpec(SharePayload payload, boolean hasImage) {
        if (payload == null) {
            return null;
        }

        String text = payload.hasText() ? payload.text : null;
        if (hasImage) {
            // With an image, the payload's MIME type is used, any text rides along as EXTRA_TEXT,
            // and the receiver gets read permission on the URI.
            return new ShareSpec(Intent.ACTION_SEND, payload.mimeType, text, true, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (text != null) {
            return new ShareSpec(Intent.ACTION_SEND, "text/plain", text, false, 0);
        }
        // Reached for an image-only payload whose file could not be written, so the share is
        // skipped.
        return null;
    }

    public static Intent createShareIntent(ShareSpec spec, Uri imageUri) {
        Intent shareIntent = new Intent(spec.action);
        shareIntent.setType(spec.type);
        if (spec.text != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, spec.text);
        }
        if (spec.hasStream && imageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // The read-grant flag covers the intent's data and ClipData URIs, so placing the image
            // in ClipData lets the receiving app read the EXTRA_STREAM URI.
            shareIntent.setClipData(ClipData.newRawUri("", imageUri));
        }
        if (spec.flags != 0) {
            shareIntent.addFlags(spec.flags);
        }
        return shareIntent;
    }

    public static String getFileProviderAuthority(Context context) {
        // For package "com.example.app" this gives "com.example.app.plotline.fileprovider";
        // getUriForFile resolves files through the provider registered under this authority.
        return context.getPackageName() + ".plotline.fileprovider";
    }

    private static Uri writeImageToCache(Context context, String base64Image) {
        try {
            // Invalid base64 makes decode throw IllegalArgumentException, which the Throwable
            // catch below turns into a null URI.
            byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
            if (bytes == null || bytes.length == 0) {
                return null;
            }

            File cacheDir = new File(context.getCacheDir(), "plotline_share");
            // Every call empties the folder first, so only the newest shared image is kept on
            // disk.
            if (cacheDir.exists()) {
                // Remove files left from earlier shares
                File[] staleFiles = cacheDir.listFiles();
                if (staleFiles != null) {
                    for (File stale : staleFiles) {
                        stale.delete();
                    }
                }
            } else if (!cacheDir.mkdirs()) {
                return null;
            }

            // The millisecond timestamp gives each call a distinct file name unless two writes
            // fall in the same millisecond.
            File imageFile = new File(cacheDir, "score_" + System.currentTimeMillis() + ".png");
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            try {
                outputStream.write(bytes);
                outputStream.flush();
            } finally {
                // Closing in finally releases the file even when write or flush throws.
                outputStream.close();
            }
            // getUriForFile throws if the file is outside the paths the provider exposes; that
            // case also ends in the catch and returns null.
            return FileProvider.getUriForFile(context, getFileProviderAuthority(context), imageFile);
        } catch (Throwable t) {
            DebugHelper.logThrowable(t);
            return null;
        }
    }

    /**
     * Writes the image in doInBackground and launches the chooser after it, so decoding and file
     * I/O stay off the main thread.
     */
    public static class ShareTask extends AsyncTask<Void, Void, Uri> {
        public final WeakReference<Activity> activityRef;
        public final Context appContext;
        public final SharePayload payload;

        public ShareTask(Activity activity, SharePayload payload) {
            // Only a weak reference to the activity is kept, so the task does not keep it alive;
            // file work uses the application context instead.
            this.activityRef = new WeakReference<>(activity);
            this.appContext = activity.getApplicationContext();
            this.payload = payload;
        }

        @Override
        public Uri doInBackground(Void... voids) {
            // A text-only payload writes nothing and reaches onPostExecute with a null URI.
            if (payload.hasImage() && appContext != null) {
                return writeImageToCache(appContext, payload.imageBase64);
            }
            return null;
        }

        @Override
        public void onPostExecute(Uri imageUri) {
            // The chooser is started from a Runnable posted to the main looper, so all UI work
            // runs there.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                try {
                    ShareSpec shareSpec = buildShareSpec(payload, imageUri != null);
                    Activity activity = activityRef.get();
                    // The activity may have been collected or started finishing while the file was
                    // being written, so it is checked again here.
                    if (shareSpec == null || activity == null || activity.isFinishing()) {
                        DebugHelper.log("Share skipped: nothing to share or activity unavailable");
                        return;
                    }
                    Intent shareIntent = createShareIntent(shareSpec, imageUri);
                    Intent chooser = Intent.createChooser(shareIntent, null);
                    if (shareSpec.hasStream) {
                        // The chooser intent gets the read grant as well, so the URI permission
                        // reaches the app the user picks.
                        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // The flag is set before startActivity; if launching throws, the catch clears
                    // it again, so a failed launch leaves no pending share.
                    markPendingShare();
                    activity.startActivity(chooser);
                } catch (Exception e) {
                    consumePendingShare();
                    DebugHelper.logException(e);
                }
            });
        }
    }

    /**
     * Public entry point: parses the JSON, gives up early when there is nothing to share or no
     * usable activity, and otherwise runs a ShareTask through TaskExecutor.
     */
    public static void share(Activity activity, String shareDataJson) {
        try {
            SharePayload payload = parsePayload(shareDataJson);
            if (payload == null || activity == null || activity.isFinishing()) {
                DebugHelper.log("Share skipped: empty or malformed payload, or no active activity");
                return;
            }
            TaskExecutor.execute(new ShareTask(activity, payload));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
