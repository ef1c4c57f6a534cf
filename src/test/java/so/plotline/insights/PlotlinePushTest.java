/*
 * Tests push notification permission handling and push amplification against the stub backend. The
 * permission state is posted to PERMISSION_PATH, and the last synced value is kept in PrefsStore
 * under LAST_SYNCED_KEY as "true" or "false". A new sync follows when the state changes between
 * two foreground starts, or when the user answers through PlotlinePushActivity. Amplification
 * starts or stops according to the pushAmplification block of an applied config. Each test
 * connects a fresh backend in setUp and stops it in tearDown.
 */
package so.plotline.insights;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

import backend.StubBackend;
import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Tasks.SdkInitTask;
import so.plotline.insights.Tasks.PushAmplificationManager;

@RunWith(RobolectricTestRunner.class)
public class PlotlinePushTest {
    /**
     * Each test connects its own stub backend in setUp, and tearDown stops it.
     */
    private StubBackend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.connect();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void aPermissionChangeBetweenTwoForegroundStartsReachesTheBackend() throws Exception {
        // The test installs its own ActivityCallback, both as a lifecycle listener and on the
        // singleton, so foreground state comes only from the activities built here. It is
        // unregistered at the end.
        ActivityCallback lifecycle = new ActivityCallback();
        app.registerActivityLifecycleCallbacks(lifecycle);
        Plotline.getInstance().activityCallback = lifecycle;
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // The first foreground start syncs the permission as not granted, which is stored as
        // "false".
        assertTrue(TestBackend.idleUntil(() -> "false".equals(PrefsStore.getString(app, PlotlinePush.LAST_SYNCED_KEY, null))));
        first.pause().stop();
        // 300 ms after the stop, the callback has switched to background, so the next start counts
        // as a new foreground start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(lifecycle.isInBackground());
        // Granting between the two starts changes the state that the second start reads and syncs.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(TestBackend.idleUntil(() -> "true".equals(PrefsStore.getString(app, PlotlinePush.LAST_SYNCED_KEY, null))));
        List<StubBackend.Request> sent = backend.received("/" + PlotlinePush.PERMISSION_PATH);
        // Exactly two syncs are expected, first false and then true, with no duplicates.
        assertEquals(2, sent.size());
        assertFalse(new JSONObject(sent.get(0).body).getBoolean("enabled"));
        assertTrue(new JSONObject(sent.get(1).body).getBoolean("enabled"));
        app.unregisterActivityLifecycleCallbacks(lifecycle);
    }

    @Test
    public void theRequestAsksThroughThePushActivityAndSyncsTheAnswer() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlotlinePush.requestPushPermission(host);
        // requestPushPermission starts PlotlinePushActivity rather than asking for the permission
        // itself.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PlotlinePushActivity.class.getName(), started.getComponent().getClassName());
        // The push activity is launched with the same intent, and it requests POST_NOTIFICATIONS
        // on setup.
        PlotlinePushActivity push = Robolectric.buildActivity(PlotlinePushActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(push).getLastRequestedPermission();
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, asked.requestedPermissions);

        // The permission is granted before the result is delivered, so a permission check made
        // while handling the result sees it granted.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        push.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The activity finishes itself after handling the result.
        assertTrue(push.isFinishing());
        assertTrue(TestBackend.idleUntil(() -> "true".equals(PrefsStore.getString(app, PlotlinePush.LAST_SYNCED_KEY, null))));
        assertTrue(new JSONObject(backend.received("/" + PlotlinePush.PERMISSION_PATH).get(0).body).getBoolean("enabled"));
    }

    @Test
    public void amplificationSyncsWhenEnabledAndStopsWhenDisabled() throws Exception {
        PushAmplificationManager manager = PushAmplificationManager.getInstance();
        // Enabling amplification runs one sync whose reason is "init".
        applyConfig(new JSONObject().put("enabled", true));
        String path = "/" + PushAmplificationManager.SYNC_PATH;
        assertTrue(TestBackend.idleUntil(() -> backend.received(path).size() == 1));
        assertTrue(manager.isEnabled());
        assertEquals("init", new JSONObject(backend.received(path).get(0).body).getString("reason"));

        // The disabled block switches the manager off, with no wait needed.
        applyConfig(new JSONObject().put("enabled", false));
        assertFalse(manager.isEnabled());
    }

    /** The config path of the init task, with the required keys and the push amplification block. */
    private void applyConfig(JSONObject block) throws Exception {
        // put returns the same JSONObject, so the pushAmplification block is part of the config
        // that applyConfig receives.
        JSONObject config = new JSONObject("{\"events\":[],\"attributes\":[],\"studies\":[],\"compositeCodeEvents\":[]}");
        new SdkInitTask(app, "key1", "u1").applyConfig(config.put("pushAmplification", block));
    }
}
