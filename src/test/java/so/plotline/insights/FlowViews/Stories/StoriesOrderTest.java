/*
 * Checks StoriesAdapter, which puts favourites first, then unseen stories, then seen ones, where a
 * story counts as seen when it has a saved view row. It also checks that a reused thumbnail holder
 * drops the border left by its previous story. Views are saved with StoryViewSaveTask and awaited
 * with get before the adapter is built.
 */
package so.plotline.insights.FlowViews.Stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.StubBackend;
import so.plotline.insights.Database.StoryViewSaveTask;
import so.plotline.insights.Models.StoriesData;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskExecutor;
import so.plotline.insights.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class StoriesOrderTest {
    /**
     * Story JSON with a favourite flag and no content hash.
     */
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
        // Both "seen" and "fav" get a saved row at slide 1; get blocks until each save completes.
        for (String seen : new String[]{"seen", "fav"}) {
            StoryViewSaveTask save = new StoryViewSaveTask(seen, 1, null);
            TaskExecutor.execute(save);
            save.get();
        }
        StoriesData data = new StoriesData(new JSONObject(("{'storySettings':{},'storiesData':[" + story("seen", false) + ","
                + story("fav", true) + "," + story("unseen", false) + "]}").replace('\'', '"')));
        StoriesAdapter adapter = new StoriesAdapter(data);
        List<String> order = new ArrayList<>();
        // The reorder completes asynchronously, so the test waits until data.stories starts with
        // "fav" before reading the adapter's stories.
        TestBackend.idleUntil(() -> data.stories.get(0).storyId.equals("fav"));
        for (Story story : adapter.stories) order.add(story.storyId);
        // "fav" leads even though it is seen, and the unseen story comes before the seen one.
        assertEquals("[fav, unseen, seen]", order.toString());
    }

    @Test
    public void aRecycledThumbnailDropsTheBorderImageOfItsLastStory() throws Exception {
        StubBackend backend = TestBackend.connect();
        Plotline.getInstance().db = null;
        Plotline.getInstance().initializeDb(RuntimeEnvironment.getApplication());
        StoryViewSaveTask save = new StoryViewSaveTask("seen", 1, null);
        TaskExecutor.execute(save);
        save.get();
        // Unseen stories get an image border served by the stub backend, and seen stories a red
        // color border.
        StoriesData data = new StoriesData(new JSONObject(("{'storySettings':{'unseenBorderUrl':'" + backend.endpoint() + "ring',"
                + "'seenBorderColor':'#ff0000'},'storiesData':[" + story("seen", false) + "," + story("unseen", false) + "]}").replace('\'', '"')));
        StoriesAdapter adapter = new StoriesAdapter(data);
        // The unseen story moves to position 0 once the ordering is done.
        TestBackend.idleUntil(() -> data.stories.get(0).storyId.equals("unseen"));
        StoriesAdapter.StoryViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);

        // Position 0 is the unseen story, whose image border loads asynchronously.
        adapter.onBindViewHolder(holder, 0);
        TestBackend.idleUntil(() -> holder.borderView.getDrawable() != null);
        assertNotNull(holder.borderView.getDrawable());
        // the same holder now shows the seen story, whose border is a color
        adapter.onBindViewHolder(holder, 1);
        // Binding the seen story clears the image drawable and sets a background for the color
        // border.
        assertNull(holder.borderView.getDrawable());
        assertNotNull(holder.borderView.getBackground());
        // and back on an image border, the color's oval goes
        adapter.onBindViewHolder(holder, 0);
        assertNull(holder.borderView.getBackground());
        backend.stop();
    }
}
