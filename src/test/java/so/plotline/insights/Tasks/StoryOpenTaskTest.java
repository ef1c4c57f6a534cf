/*
 * Checks that a StoryOpenTask started from the widgets data listener finds a story by id, and a
 * slide by id, in widgets that are stored after the listener is set. It also checks that an
 * unknown story id reaches the callback with null stories. The widgets are stored through
 * WidgetUpdateTask, which hands them to the listener that starts the task.
 */
package so.plotline.insights.Tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Database.WidgetUpdateTask;
import so.plotline.insights.Plotline;
import so.plotline.insights.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class StoryOpenTaskTest {
    static String story(String id) {
        // The slide id fills %s, so every story built here has slides s1 and s2.
        String slide = "{'slideId':'%s','duration':5,'slideType':'IMAGE','backgroundUrl':'u','overlayLayout':{}}";
        return "{'storyId':'" + id + "','thumbnailImg':'t','storyTitle':'T','userFilters':[],'slidesData':["
                + String.format(slide, "s1") + "," + String.format(slide, "s2") + "]}";
    }

    @Test
    public void aStoryOpenedBeforeTheWidgetsArriveIsFoundOnceTheyDo() throws Exception {
        Plotline plotline = Plotline.getInstance();
        // Clears the singleton's database and widget list and opens the database again, so that
        // only this test's widgets are stored.
        plotline.db = null;
        plotline.widgetsData = new ArrayList<>();
        plotline.initializeDb(RuntimeEnvironment.getApplication());
        List<Object> found = new ArrayList<>();
        // Each time the listener is given widgets, it runs a task looking for story "b" and slide
        // "s2".
        plotline.setWidgetsDataListener(widgets -> TaskExecutor.execute(new StoryOpenTask("b", "s2", widgets,
                (stories, settings, storyIndex, slideIndex) -> {
                    found.add(stories.get(storyIndex).storyId);
                    found.add(slideIndex);
                    found.add(settings.closeButtonUrl);
                })));

        // Story "b" is the second of the two stories, and the "banner" widget has no story data.
        String widgets = "[{'clientElementId':'home','type':'STORIES','storyData':{'storiesData':[" + story("a") + ","
                + story("b") + "],'storySettings':{'closeButtonUrl':'close'}}},{'clientElementId':'banner','type':'DEFAULT'}]";
        TaskExecutor.execute(new WidgetUpdateTask(new JSONArray(widgets.replace('\'', '"'))));
        TestBackend.idleUntil(() -> found.size() == 3);
        // Slide s2 is the second slide of story b, so its index is 1; the close URL comes from the
        // story settings.
        assertEquals("[b, 1, close]", found.toString());

        List<Object> missing = new ArrayList<>();
        List<WidgetData> stored = plotline.getWidgetsData();
        // No story "z" exists, and the slide id is null.
        TaskExecutor.execute(new StoryOpenTask("z", null, stored, (stories, settings, s, i) -> missing.add(stories)));
        TestBackend.idleUntil(() -> missing.size() == 1);
        assertNull(missing.get(0));
    }
}
