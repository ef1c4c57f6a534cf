/*
 * Checks that widgets stored by WidgetUpdateTask are fetched per client element by
 * WidgetFetchTask, and that a step marked failed is held back until the widgets are stored again.
 * Both tasks call doInBackground directly on a worker thread and wait for it.
 */
package so.plotline.insights.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import so.plotline.insights.Models.StoriesWidgetModel;
import so.plotline.insights.Plotline;

@RunWith(RobolectricTestRunner.class)
public class WidgetFetchTaskTest {
    /** Off the main thread, as the database asks. */
    static <T> T off(Callable<T> task) throws Exception {
        // Each call creates a new single-thread executor and blocks on get, so the result or any
        // thrown exception reaches the test thread.
        return Executors.newSingleThreadExecutor().submit(task).get();
    }

    static List<StoriesWidgetModel> fetch(String elementId) throws Exception {
        return off(() -> new WidgetFetchTask(RuntimeEnvironment.getApplication(), elementId, null).doInBackground());
    }

    @Test
    public void handsOnTheElementsWidgetAndHoldsBackAFailedStepUntilItIsStoredAnew() throws Exception {
        Plotline.getInstance().initializeDb(RuntimeEnvironment.getApplication());
        // Element "a" carries a widget step with no type. Element "b" is a STORIES widget holding
        // one story.
        JSONArray widgets = new JSONArray(("[{'clientElementId':'a','widgetId':'w1','widgetStep':{'stepId':'s1','layout':{}}},"
                + "{'clientElementId':'b','type':'STORIES','storyData':{'storiesData':[{'storyId':'x'}],'storySettings':{}}}]").replace('\'', '"'));
        off(() -> new WidgetUpdateTask(widgets).doInBackground());

        StoriesWidgetModel a = fetch("a").get(0);
        // A widget with no type comes back as DEFAULT, and its step takes the client element id
        // "a".
        assertEquals("w1 DEFAULT s1 a", a.widgetId + " " + a.type + " " + a.step.stepId + " " + a.step.elementId);
        StoriesWidgetModel b = fetch("b").get(0);
        assertEquals("STORIES x", b.type + " " + b.storiesData.stories.get(0).storyId);
        assertTrue(b.step == null && b.storiesData.hasRequiredData);

        // Once s1 is marked failed, fetching element "a" returns an empty list.
        WidgetFetchTask.markFailed("s1");
        assertTrue(fetch("a").isEmpty());
        // After a short pause the same widgets are stored again, and the step for "a" is returned
        // once more.
        Thread.sleep(5);
        off(() -> new WidgetUpdateTask(widgets).doInBackground());
        assertEquals(1, fetch("a").size());
    }
}
