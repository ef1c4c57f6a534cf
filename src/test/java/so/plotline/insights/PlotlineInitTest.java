/*
 * Runs Plotline.init end to end against the stub backend. A config whose events field is JSON null
 * leaves the SDK uninitialized. A valid config fills the study and flow stores, enables its
 * feature flag, starts widget polling and sends a screen event each time the activity resumes and
 * on a back press. The test also covers background detection across a stop and a quick restart,
 * and checks that a second init within the config's ttl reads the cached config without fetching
 * again. TestBackend.freshStart resets shared state before the first init.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.StubBackend;
import so.plotline.insights.Models.FeatureFlagStore;

@RunWith(RobolectricTestRunner.class)
public class PlotlineInitTest {
    /**
     * The config holds one study, one flow and one in-group flag, a metric event for the
     * FragmentActivity screen, widget polling every 100 ms, and config caching with a 60000 ms
     * ttl.
     */
    static final String CONFIG = "{\"events\":[],\"attributes\":[],\"compositeCodeEvents\":[],"
            + "\"studies\":[{\"studyId\":\"s1\",\"triggerEvents\":[\"Buy\"],\"userFilters\":[],\"dismissEvents\":[]}],"
            + "\"flows\":[{\"flowId\":\"f1\",\"triggerEvents\":[\"Go\"],\"userFilters\":[],\"dismissEvents\":[]}],"
            + "\"featureFlags\":[{\"featureFlagId\":\"ff\",\"key\":\"beta\",\"inTargetGroup\":true,\"userFilters\":[]}],"
            + "\"metricEvents\":[\"a:androidx.fragment.app.FragmentActivity\"],\"widgetPollIntervalMs\":100,\"widgets\":[{\"clientElementId\":\"banner\"}],"
            + "\"isConfigCacheEnabled\":true,\"ttl\":60000}";

    /**
     * Each round advances the main looper's clock by 20 ms and sleeps 20 ms, at most 150 times,
     * about 3 seconds of real time. On timeout it returns quietly, so every caller asserts
     * afterwards.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void initAppliesTheConfigTracksTheAppPollsWidgetsAndCachesTheConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubBackend backend = TestBackend.connect();
        backend.configs.put("key1", new JSONObject(CONFIG));
        // "broken" is CONFIG with events set to JSON null, which should make applying it fail.
        backend.configs.put("broken", new JSONObject(CONFIG).put("events", JSONObject.NULL));
        Plotline plotline = Plotline.getInstance();
        TestBackend.freshStart();

        Plotline.init(app, "broken", "u1", backend.endpoint());
        await(() -> !backend.received("/v1/sdk/init").isEmpty());
        // The extra wait and idle give a failed apply time to finish before the initialized flag
        // is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(plotline.getInitialized());

        Plotline.init(app, "key1", "u1", backend.endpoint());
        ActivityController<FragmentActivity> activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        await(plotline::getInitialized);
        assertTrue(plotline.getStudyStore().surveys.containsKey("s1"));
        assertTrue(plotline.getFlowStore().flowsById.containsKey("f1"));
        await(() -> FeatureFlagStore.isFeatureEnabled("beta"));
        assertTrue(FeatureFlagStore.isFeatureEnabled("beta"));
        assertFalse(plotline.getActivityCallback().isInBackground());
        // More than one widgets request shows that polling repeats at the configured interval.
        await(() -> backend.received("/v1/sdk/widgets").size() > 1 && plotline.getWidgetsData().size() == 1);
        assertEquals("banner", plotline.getWidgetsData().get(0).clientElementId);

        // resumed again after another screen, the activity still sends one screen event a back press
        activity.pause().resume();
        // The screen event's name is "a:" followed by the activity's local class name.
        String page = "a:" + activity.get().getLocalClassName();
        await(() -> backend.eventsNamed(page).size() == 2);
        activity.get().getOnBackPressedDispatcher().onBackPressed();
        // This waits for more than three events, so a spare event would be caught. The await is
        // expected to time out, and exactly three events are asserted.
        await(() -> backend.eventsNamed(page).size() > 3);
        assertEquals(3, backend.eventsNamed(page).size());

        // a rotation's new activity starts within the 200 ms, so the app stays in the foreground
        activity.pause().stop();
        activity = Robolectric.buildActivity(FragmentActivity.class).create().start();
        // 300 ms passes the 200 ms window. The new activity started within it, so no background
        // switch is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(plotline.getActivityCallback().isInBackground());

        activity.stop();
        // With no started activity left, the callback should report background once the window
        // ends.
        await(() -> plotline.getActivityCallback().isInBackground());
        assertTrue(plotline.getActivityCallback().isInBackground());

        // a second start within the config's ttl reads the cached config
        int fetches = backend.received("/v1/sdk/init").size();
        // Resetting the flag makes await wait for the second init instead of passing at once.
        plotline.setInitialized(false);
        Plotline.init(app, "key1", "u1", backend.endpoint());
        await(plotline::getInitialized);
        assertTrue(plotline.getInitialized());
        assertEquals(fetches, backend.received("/v1/sdk/init").size());
        backend.stop();
    }
}
