package so.plotline.insights.Activities;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import so.plotline.insights.PlotlinePush;

/**
 * A see-through activity that asks for POST_NOTIFICATIONS (API 33+), syncs the answer and closes.
 * ActivityCallback ignores its resume and pause, so the host's current screen stays as it was.
 */
public class PlotlinePushActivity extends Activity {
    public static final int REQUEST_CODE = 4201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the first request is still open; asking again would show it twice.
        if (savedInstanceState == null) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) return;
        PlotlinePush.checkPushNotificationPermission(getApplicationContext());
        finish();
    }
}
