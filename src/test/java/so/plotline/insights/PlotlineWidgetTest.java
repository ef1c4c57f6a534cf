/*
 * Checks, under Robolectric and against a stub backend, that a PlotlineWidget placed on an
 * activity renders the text of the config widget whose client element id it was given. It also
 * checks that the widget reports a show event naming that widget and its step. The file also holds
 * the depth-first view search that the other tests in the package reuse to locate views and texts
 * in a rendered tree.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class PlotlineWidgetTest {
    /**
     * Written with single quotes so it needs no escapes; the test swaps them for double quotes
     * before parsing. It holds one widget for element "home_banner", with id w-1, step s1 and a
     * text layout "Hello", and leaves every other list empty.
     */
    static final String CONFIG = "{'events':[],'attributes':[],'compositeCodeEvents':[],'studies':[],'flows':[],"
            + "'featureFlags':[],'widgets':[{'clientElementId':'home_banner','widgetId':'w-1','type':'DEFAULT',"
            + "'widgetStep':{'stepId':'s1','layout':{'layoutType':'TEXT','value':'Hello'}}}]}";

    /** The first view of the type in the tree (depth first) that matches. */
    public static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        // The view itself is tested before its children, so a match at the root wins over one
        // inside it. type.cast runs only after isInstance has passed, so it cannot throw here.
        if (type.isInstance(view) && match.test(type.cast(view))) return type.cast(view);
        // For a view that is not a ViewGroup the loop runs zero times and the method returns null.
        // Children are tried in index order, and the first subtree that yields a match ends the
        // search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, match);
            if (found != null) return found;
        }
        return null;
    }

    public static TextView findText(View view, String text) {
        // The match is on the whole text, so "Hello" does not match "Hello!". The wanted text is
        // the receiver of equals, so a null argument would throw.
        return find(view, TextView.class, textView -> text.equals(textView.getText().toString()));
    }

    @Test
    public void aWidgetOfTheConfigShowsItsTextAndSendsItsShowEvent() throws Exception {
        // The config is stored under "key1", the same key that init is given below.
        StubBackend backend = TestBackend.connect();
        backend.configs.put("key1", new JSONObject(CONFIG.replace('\'', '"')));
        // The singleton is captured before freshStart, which clears its database, lifecycle
        // callback and initialized flag so that init runs again on it.
        Plotline plotline = Plotline.getInstance();
        TestBackend.freshStart();
        Plotline.init(RuntimeEnvironment.getApplication(), "key1", "u1", backend.endpoint());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The widget view is built only after the config's single widget is in the widgets data.
        PlotlineInitTest.await(() -> plotline.getWidgetsData().size() == 1);

        PlotlineWidget widget = new PlotlineWidget(activity, "home_banner");
        activity.setContentView(widget);
        // The rendered text and the event request arrive separately, so the wait covers both.
        PlotlineInitTest.await(() -> findText(widget, "Hello") != null && !backend.received("/v1/sdk/widget/event").isEmpty());

        assertNotNull(findText(widget, "Hello"));
        JSONObject event = new JSONObject(backend.received("/v1/sdk/widget/event").get(0).body);
        // The three fields are joined into one string so that a failure shows all of them at once.
        assertEquals("show w-1 s1", event.getString("eventType") + " " + event.getString("widgetId") + " " + event.getString("stepId"));
        backend.stop();
    }
}
