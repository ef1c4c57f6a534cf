/*
 * Records, in the background, the slide a user reached in a story. It inserts a new storyview row
 * when none exists. Otherwise it merges with the stored row through StoryViewHashHelper and writes
 * only when the index or hash actually changes.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;
import android.text.TextUtils;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class StoryViewSaveTask extends AsyncTask<Void, Void, Void> {
    public String storyId;
    public Integer lastViewedSlideIndex;
    public String contentHash;

    public StoryViewSaveTask(String storyId, Integer lastViewedSlideIndex, String contentHash) {
        this.storyId = storyId;
        this.lastViewedSlideIndex = lastViewedSlideIndex;
        this.contentHash = contentHash;
    }

    @Override
    public Void doInBackground(Void... voids) {
        Plotline plotline = Plotline.getInstance();
        if (plotline.getDb() == null) return null;

        try {
            StoryViewDao storyViewDao = plotline.getDb().getStoryViewDao();
            StoryViewEntity storyViewEntity = storyViewDao.findByStoryId(storyId);

            // Index and hash are saved as given, even when either is null.
            if (storyViewEntity == null) {
                // insert new row if no story view record exists
                StoryViewEntity newSVE = new StoryViewEntity();
                newSVE.storyId = storyId;
                newSVE.lastViewedSlideIndex = lastViewedSlideIndex;
                newSVE.contentHash = contentHash;
                newSVE.lastUpdated = System.currentTimeMillis();
                storyViewDao.insert(newSVE);
            } else {
                // Same hash keeps the higher index: stored 5 and new 2 give 5; a hash change from
                // a to b takes the new index 2.
                Integer resolvedIndex = StoryViewHashHelper.mergeLastViewedIndex(
                        storyViewEntity.lastViewedSlideIndex,
                        storyViewEntity.contentHash,
                        lastViewedSlideIndex,
                        contentHash
                );

                // A null incoming hash keeps the stored one instead of clearing it.
                String resolvedHash = contentHash != null ? contentHash : storyViewEntity.contentHash;

                // A null resolved index never triggers a write by itself, so an unchanged row is
                // not touched and lastUpdated stays as is.
                boolean shouldUpdate = (resolvedIndex != null && !resolvedIndex.equals(storyViewEntity.lastViewedSlideIndex)) ||
                        !TextUtils.equals(resolvedHash, storyViewEntity.contentHash);

                if (shouldUpdate) {
                    storyViewDao.updateViewState(storyId, resolvedIndex, resolvedHash, System.currentTimeMillis());
                }
            }

        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        return null;
    }
}
