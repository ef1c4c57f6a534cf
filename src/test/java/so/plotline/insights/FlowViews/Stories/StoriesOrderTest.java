package so.plotline.insights.FlowViews.Stories;

import static org.junit.Assert.assertEquals;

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
import so.plotline.insights.TestBackend;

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
        TestBackend.idleUntil(() -> data.stories.get(0).storyId.equals("fav"));
        for (Story story : adapter.stories) order.add(story.storyId);
        assertEquals("[fav, unseen, seen]", order.toString());
    }
}
