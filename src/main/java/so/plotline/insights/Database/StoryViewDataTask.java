/*
 * Loads saved slide positions for a list of stories off the main thread and hands them to a
 * listener. It reads all matching rows in one query and drops a position whenever the saved hash
 * differs from the story's current hash. It also records the current hash for rows that have none.
 * On completion it delivers the map of story id to slide index.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;

public class StoryViewDataTask extends AsyncTask<Void, Void, Map<String, Integer>> {
    public final List<Story> stories;
    public final StoryViewDataListener listener;

    public StoryViewDataTask(List<Story> stories, StoryViewDataListener listener) {
        this.stories = stories;
        this.listener = listener;
    }

    @Override
    public Map<String, Integer> doInBackground(Void... voids) {
        try {
            List<String> storyIds = new ArrayList<>();
            Map<String, String> storyHashById = new HashMap<>();
            // If two stories share an id, the later one's hash wins.
            for (Story story : stories) {
                storyIds.add(story.storyId);
                storyHashById.put(story.storyId, story.contentHash);
            }

            StoryViewDao storyViewDao = Plotline.getInstance().getDb().getStoryViewDao();
            List<StoryViewEntity> storyViews = storyViewDao.findByStoryIds(storyIds);
            if (storyViews == null) {
                return new HashMap<>();
            }

            // Create the HashMap for consumer
            Map<String, Integer> viewsMap = new HashMap<>();

            for (StoryViewEntity sv : storyViews) {
                String currentHash = storyHashById.get(sv.storyId);

                // For consumer
                Integer resetIndex = StoryViewHashHelper.resetIndexIfHashChanged(
                        sv.lastViewedSlideIndex, sv.contentHash, currentHash);
                // Stories whose hash changed or that have no saved index get no entry, e.g. saved
                // hash a, current b and index 3 leave the story out.
                if (resetIndex != null) {
                    viewsMap.put(sv.storyId, resetIndex);
                }

                // For update. We should update even if resetIndex is null
                String hashToStore = StoryViewHashHelper.getHashToStore(sv.contentHash, currentHash);
                // Only rows with no saved hash are written, so a changed hash is never overwritten
                // here.
                if (hashToStore != null) {
                    storyViewDao.updateContentHash(sv.storyId, hashToStore);
                }
            }

            return viewsMap;

        } catch (Exception e) {
            // Any error, including a missing database, yields an empty map, so the listener is
            // still called.
            DebugHelper.logException(e);
            return new HashMap<>();
        }
    }

    @Override
    public void onPostExecute(Map<String, Integer> storyViewData) {
        super.onPostExecute(storyViewData);
        if (this.listener != null) {
            this.listener.onStoryViewDataLoaded(storyViewData);
        }
    }

    public interface StoryViewDataListener {
        void onStoryViewDataLoaded(Map<String, Integer> storyViewData);
    }
}
