/*
 * Tests the JavaScript interface that WebBridge installs on a WebView under the name
 * PlotlineNative, calling its methods directly as page script would. An event tracked before
 * initialization is queued as a pre-init event with its JSON properties parsed, and the visibility
 * query follows the study-shown flag. A WebView attached without an activity gets an empty screen
 * key, and an answer to one element request reaches only its listener even while twelve earlier
 * requests stay pending. The tests change shared singletons and reset the flags and listeners they
 * touch.
 */
package so.plotline.insights.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.util.Pair;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.Plotline;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    @Test
    public void pageScriptsTrackAndAskThroughTheBridge() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        WebBridge.getInstance().attachWebView(webView, activity);
        // The interface object comes from the shadow WebView, so the calls below run exactly as a
        // page's script calls would arrive.
        WebBridge.NativeInterface bridge = (WebBridge.NativeInterface) shadowOf(webView).getJavascriptInterface("PlotlineNative");

        // While uninitialized, a tracked event can only be queued. Clearing first makes this event
        // the first one the iterator sees.
        Plotline.getInstance().setInitialized(false);
        Plotline.getInstance().clearPreInitEvents();
        bridge.track("Signed up", "{\"plan\":\"pro\"}");
        Pair<String, JSONObject> queued = Plotline.getInstance().getPreInitEvents().iterator().next();
        assertEquals("Signed up", queued.first);
        assertEquals("pro", queued.second.getString("plan"));

        Plotline.getInstance().setStudyShown(true);
        assertTrue(bridge.isPlotlineVisible());
        // This resets the shared flag so that later tests do not start with a study marked as
        // shown.
        Plotline.getInstance().setStudyShown(false);
    }

    @Test
    public void aPageBoundWithoutAnActivityAnswersItsNextRequestPastUnansweredOnes() throws Exception {
        // a web view on no activity binds to no screen
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        WebBridge.getInstance().attachWebView(webView, null);
        assertEquals("", WebBridge.getInstance().screenKey);
        WebBridge.NativeInterface bridge = (WebBridge.NativeInterface) shadowOf(webView).getJavascriptInterface("PlotlineNative");

        List<List<ElementSearchObject>> answers = new ArrayList<>();
        // Both listeners use the same Listener class, but only answered records into answers;
        // unanswered writes to a throwaway list.
        WebBridge.ElementListener unanswered = new Listener(new ArrayList<>());
        WebBridge.ElementListener answered = new Listener(answers);
        // the page answers none of the first twelve searches, then the next one
        for (int i = 0; i < 12; i++) {
            WebBridge.requestViewsPresent(new ArrayList<>(), unanswered);
        }
        WebBridge.requestViewsPresent(new ArrayList<>(), answered);
        // Request ids are the keys of the listeners map. Iterating over a copy of the entries
        // keeps the loop unaffected if answering changes the map.
        for (Map.Entry<String, WebBridge.ElementListener> request : new ArrayList<>(WebBridge.getInstance().listeners.entrySet())) {
            // "[]" is an empty result, but it still counts as one answer, so answers should hold
            // exactly one list.
            if (request.getValue() == answered) bridge.areViewsPresentJS(request.getKey(), "[]");
        }
        // This drops the twelve pending requests from the singleton so they do not reach other
        // tests.
        WebBridge.getInstance().listeners.clear();
        assertEquals(1, answers.size());
    }

    /**
     * Records only onViewsPresent results; the other two callbacks do nothing.
     */
    static class Listener implements WebBridge.ElementListener {
        final List<List<ElementSearchObject>> answers;

        Listener(List<List<ElementSearchObject>> answers) {
            this.answers = answers;
        }

        @Override
        public void onAllElements(JSONArray clientViews) {
        }

        @Override
        public void onViewPosition(RectF clientView) {
        }

        @Override
        public void onViewsPresent(List<ElementSearchObject> present) {
            answers.add(present);
        }
    }
}
