/*
 * Drives ExampleActivity under Robolectric against a StubBackend built from a JSON file, and
 * prints the library's state at each stage instead of asserting anything. The static endpoint must
 * be set before the activity is built, because onCreate passes it to Plotline.init. run(ms)
 * alternates advancing the main looper with real sleeping, so work on other threads gets
 * wall-clock time and main-thread work posted meanwhile still runs. texts walks a view tree to
 * show what the banner rendered. The order is: start and settle, read stores and flags, click
 * Checkout, inspect the survey and widget, stop the activity, dump the requests, stop the backend.
 */
package so.plotline.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.StubBackend;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Plotline;

/**
 * Runs the example host under Robolectric against the stub backend and prints what the library
 * did: mvn -B -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Each pass idles the main looper by 20 ms of virtual time and then sleeps 20 ms of wall time,
     * until ms wall-clock milliseconds pass; run(1500) makes about 75 passes.
     */
    static void run(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The texts a view shows, or "nothing". */
    static String texts(android.view.View view) {
        StringBuilder found = new StringBuilder();
        // A TextView's own text is quoted; the loop condition rechecks ViewGroup, so a plain view
        // contributes no children.
        if (view instanceof android.widget.TextView) found.append('"').append(((android.widget.TextView) view).getText()).append('"');
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            String child = texts(((android.view.ViewGroup) view).getChildAt(i));
            // Children with no text are skipped, and pieces are joined by one space, e.g. a group
            // with "Hi" and "Buy" yields "Hi" "Buy" with their quotes.
            if (!child.equals("nothing")) found.append(found.length() > 0 ? " " : "").append(child);
        }
        return found.length() == 0 ? "nothing" : found.toString();
    }

    @Test
    public void run() throws Exception {
        StubBackend backend = new StubBackend("example/sample-backend.json");
        // Set before buildActivity, since onCreate reads this field when it calls Plotline.init.
        ExampleActivity.endpoint = backend.endpoint();
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Gives init time to reach the stub backend before the stores are read.
        run(1500);
        Plotline plotline = Plotline.getInstance();
        System.out.println("initialised: " + plotline.getInitialized());
        System.out.println("in the foreground: " + !plotline.getActivityCallback().isInBackground());
        System.out.println("studies: " + plotline.getStudyStore().surveys.keySet()
                + ", flows: " + plotline.getFlowStore().flowsById.keySet()
                + ", journeys: " + plotline.getJourneyStore().campaignsById.keySet());
        System.out.println("feature flag new_checkout: " + FeatureFlagStore.isFeatureEnabled("new_checkout")
                + " variant " + FeatureFlagStore.getVariant("new_checkout") + " payload " + FeatureFlagStore.getPayload("new_checkout")
                + "; dark_banner: " + FeatureFlagStore.isFeatureEnabled("dark_banner"));
        ((android.view.ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        run(1000);
        System.out.println("survey shown after the Checkout button: " + Plotline.isPlotlineVisible());
        System.out.println("stored widgets: " + plotline.getWidgetsData().size());
        String shown = texts(app.get().banner);
        System.out.println("widget home_banner rendered its content: " + !shown.equals("nothing") + " (" + shown + ")");
        // Pausing and stopping the only activity lets the library's activity callback see the app
        // go to the background.
        app.pause().stop();
        run(500);
        System.out.println("in the background after the stop: " + plotline.getActivityCallback().isInBackground());
        System.out.println("requests the backend received:");
        synchronized (backend.requests) {
            for (StubBackend.Request request : backend.requests) System.out.println("  " + request.method + " " + request.path + " " + request.body);
        }
        backend.stop();
    }
}
