package so.plotline.insights;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.ApiClient;

/** The push notification permission: its state, asking for it, and the settings screen. */
public class PlotlinePush {
    public static final String PERMISSION_PATH = "v1/sdk/push/permission";
    static final String LAST_SYNCED_KEY = "push_permission_synced";

    /** Whether the app may show notifications (on API 33+ this also needs POST_NOTIFICATIONS). */
    public static boolean areNotificationsAllowed(Context context) {
        return !isPostNotificationsMissing(context) && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** True on API 33+ while POST_NOTIFICATIONS is not granted. */
    static boolean isPostNotificationsMissing(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sends the permission state to the backend when it differs from the last one synced. The
     * state counts as synced once the backend accepted it, so a failed call is tried again later.
     */
    public static void checkPushNotificationPermission(Context context) {
        try {
            final Context appContext = context.getApplicationContext();
            final String state = String.valueOf(areNotificationsAllowed(appContext));
            if (state.equals(PrefsStore.getString(appContext, LAST_SYNCED_KEY, null))) return;
            JSONObject body = new JSONObject().put("enabled", Boolean.parseBoolean(state));
            ApiClient.postQuietly(PERMISSION_PATH, body, () -> PrefsStore.putString(appContext, LAST_SYNCED_KEY, state));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Asks for POST_NOTIFICATIONS through PlotlinePushActivity on API 33+ while it is not granted;
     * otherwise there is nothing to ask, and the current state is synced.
     */
    public static void requestPushPermission(Activity activity) {
        if (activity == null) return;
        try {
            if (isPostNotificationsMissing(activity)) {
                activity.startActivity(new Intent(activity, PlotlinePushActivity.class));
            } else {
                checkPushNotificationPermission(activity);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** Opens the app's notification settings (the app details screen before API 26). */
    public static void redirectToSettings(Activity activity) {
        if (activity == null) return;
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
