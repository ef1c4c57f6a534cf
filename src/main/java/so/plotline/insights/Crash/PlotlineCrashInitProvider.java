package so.plotline.insights.Crash;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import so.plotline.insights.Database.PrefsStore;

/**
 * Started by the app before its first activity: installs the crash handler when an earlier config
 * turned crash analytics on. It serves no data.
 */
public class PlotlineCrashInitProvider extends ContentProvider {
    public static final String KEY_CRASH_ANALYTICS = "crashAnalyticsEnabled";

    /** Keeps the switch for the next app start and applies it at once. */
    public static void setCrashAnalyticsEnabled(Context context, boolean enabled) {
        PrefsStore.putString(context, KEY_CRASH_ANALYTICS, String.valueOf(enabled));
        if (enabled) CrashHandler.install(context);
        else CrashHandler.uninstall();
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null && "true".equals(PrefsStore.getString(context, KEY_CRASH_ANALYTICS, "false"))) {
            CrashHandler.install(context);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
