/*
 * Runs on a background thread and rewrites the flag entries in the library's SharedPreferences
 * file in one edit. It removes every key that the previous run listed under featureFlagKeys,
 * writes each new flag's JSON under its key, and then records the new key list.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FeatureFlag;

/**
 * Stores the config's feature flags where FeatureFlagStore reads them: each flag's JSON under the
 * key the host asks by. A new config replaces the flags of the last one.
 */
public class FeatureFlagsUpdate extends AsyncTask<Void, Void, Void> {
    public static final String KEYS = "featureFlagKeys";
    public final Context context;
    public final JSONArray featureFlags;

    public FeatureFlagsUpdate(Context context, JSONArray featureFlags) {
        this.context = context.getApplicationContext();
        this.featureFlags = featureFlags;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            SharedPreferences.Editor editor = PrefsStore.prefs(context).edit();
            // On the first run there is no stored list, so the "[]" default leaves nothing to
            // remove.
            JSONArray oldKeys = new JSONArray(PrefsStore.getString(context, KEYS, "[]"));
            // Removals and puts share one editor, so a key that the new config keeps is removed
            // and put again, and it ends with the new value.
            for (int i = 0; i < oldKeys.length(); i++) editor.remove(oldKeys.getString(i));
            JSONArray keys = new JSONArray();
            for (int i = 0; i < featureFlags.length(); i++) {
                FeatureFlag flag = new FeatureFlag(featureFlags.getJSONObject(i));
                editor.putString(flag.key, flag.toJson().toString());
                keys.put(flag.key);
            }
            // If any flag fails to parse, the exception skips this commit, so the old flags and
            // their key list stay as they were.
            editor.putString(KEYS, keys.toString()).commit();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }
}
