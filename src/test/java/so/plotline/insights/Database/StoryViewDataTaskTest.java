/*
 * Checks which saved story positions come back when a list of stories is read, based on each
 * story's stored content hash. Positions are saved with StoryViewSaveTask, and StoryViewDataTask
 * hands back a map of story id to slide index through a callback. Each task finishes completely
 * before the next one starts, so every write is in place before the read.
 */
package so.plotline.insights.Database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskExecutor;
import so.plotline.insights.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class StoryViewDataTaskTest {
    /**
     * Builds a two-slide Story in which only the id and the content hash vary; single quotes are
     * swapped for double quotes so the JSON can be written inline.
     */
    static Story story(String id, String hash) throws Exception {
        String slide = "{'slideId':'x','duration':5,'slideType':'IMAGE','backgroundUrl':'u','overlayLayout':{}}";
        return new Story(new JSONObject(("{'storyId':'" + id + "','thumbnailImg':'t','storyTitle':'T','userFilters':[],"
                + "'contentHash':'" + hash + "','slidesData':[" + slide + "," + slide + "]}").replace('\'', '"')));
    }

    /**
     * Runs the task on the shared executor and waits until it is FINISHED. It then idles the main
     * looper so the result delivered on the main thread reaches the callback before any assertion
     * runs.
     */
    static void run(android.os.AsyncTask<Void, ?, ?> task) throws Exception {
        TaskExecutor.execute(task);
        TestBackend.idleUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedPositionsComeBackUnlessTheStoryChanged() throws Exception {
        Plotline plotline = Plotline.getInstance();
        plotline.db = null;
        plotline.initializeDb(RuntimeEnvironment.getApplication());
        // "seen" is saved at slide 1 and "started" at slide 0, both under hash h1; "changed" is
        // saved under "old" so that the later read with "new" no longer matches.
        run(new StoryViewSaveTask("seen", 1, "h1"));
        run(new StoryViewSaveTask("started", 0, "h1"));
        run(new StoryViewSaveTask("changed", 1, "old"));

        AtomicReference<Map<String, Integer>> positions = new AtomicReference<>();
        // "never" has no saved row at all. The callback stores the resulting map in the
        // AtomicReference for the assertion.
        run(new StoryViewDataTask(Arrays.asList(story("seen", "h1"), story("started", "h1"),
                story("changed", "new"), story("never", "h1")), positions::set));

        Map<String, Integer> expected = new HashMap<>();
        expected.put("seen", 1);
        expected.put("started", 0);
        // "changed" is left out: its content is new, so it counts as unseen again; "never" has no row
        assertEquals(expected, positions.get());
    }
}
