package so.plotline.insights.FlowViews.Stories;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Database.StoryViewSaveTask;
import so.plotline.insights.Models.StoriesData;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskExecutor;

@RunWith(RobolectricTestRunner.class)
public class StoriesOrderTest {
    static String story(String id, boolean favourite) {
        String slide = "{'slideId':'x','duration':5,'slideType':'IMAGE','backgroundUrl':'u','overlayLayout':{}}";
        return "{'storyId':'" + id + "','thumbnailImg':'t','storyTitle':'T','userFilters':[],'isFavourite':" + favourite
                + ",'slidesData':[" + slide + "," + slide + "]}";
    }

    @Test
    public void favouritesLeadThenUnseenThenSeenStories() throws Exception {
        Plotline plotline = Plotline.getInstance();
        plotline.db = null;
        plotline.initializeDb(RuntimeEnvironment.getApplication());
        for (String seen : new String[]{"seen", "fav"}) {
            StoryViewSaveTask save = new StoryViewSaveTask(seen, 1, null);
            TaskExecutor.execute(save);
            save.get();
        }
        StoriesData data = new StoriesData(new JSONObject(("{'storySettings':{},'storiesData':[" + story("seen", false) + ","
                + story("fav", true) + "," + story("unseen", false) + "]}").replace('\'', '"')));
        StoriesAdapter adapter = new StoriesAdapter(data);
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 250 && !data.stories.get(0).storyId.equals("fav"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (Story story : adapter.stories) order.add(story.storyId);
        assertEquals("[fav, unseen, seen]", order.toString());
    }
}
