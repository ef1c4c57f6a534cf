package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;

/** The library's own key-value settings, kept in one SharedPreferences file. */
public class PrefsStore {
    public static final String FILE = "plotline_prefs";
    public static volatile boolean fixMainThreadPrefsAccess = true;

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    /** Written in the background (apply) when the fix is on, else at once (commit). */
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = prefs(context).edit().putString(key, value);
        if (fixMainThreadPrefsAccess) editor.apply();
        else editor.commit();
    }

    public static void setFixMainThreadPrefsAccess(Context context, boolean fix) {
        fixMainThreadPrefsAccess = fix;
    }
}
