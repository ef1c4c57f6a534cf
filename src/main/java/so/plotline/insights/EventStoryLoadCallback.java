/*
 * Handles the result of preloading an event story's slide image, and either opens the story dialog
 * or releases the state set up for it. On completion it checks the activity again with
 * Track.isActivityUsable, then opens the one-story list at the chosen slide. It passes the
 * session-ending runnable and a dismiss callback that clears the study-shown flag. On failure, or
 * when the activity is no longer usable, it logs, clears the flag through Track.onDismissed and
 * ends the session.
 */
package so.plotline.insights;

import android.app.Activity;

import java.util.List;

import so.plotline.insights.FlowViews.Stories.StoriesAdapter;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Params;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoriesData;

public class EventStoryLoadCallback implements ResourceLoader.ResourceLoaderListener {
    public final Activity activity;
    public final List storyList;
    public final StoriesData storiesData;
    public final int slideIndex;
    public final Runnable runnable;
    public final Story story;

    public EventStoryLoadCallback(Activity activity, List storyList, StoriesData storiesData, int slideIndex, Runnable runnable, Story story) {
        this.activity = activity;
        this.storyList = storyList;
        this.storiesData = storiesData;
        this.slideIndex = slideIndex;
        this.runnable = runnable;
        this.story = story;
    }

    @Override
    public void onComplete() {
        // The activity is checked again because it may finish or be destroyed while the image
        // loads. The study-shown flag set before the load must then be cleared, or
        // Track.showCampaigns would skip every later campaign.
        if (!Track.isActivityUsable(this.activity)) {
            DebugHelper.log("Event story not shown: activity gone or a story opened during prefetch");
            Track.onDismissed();
            AppStateManager.getInstance().endSession();
        } else {
            // The arguments match the direct-open path in Track.showEventStory, so a prefetched
            // story opens exactly as one without an image.
            StoriesAdapter.openStoryDialogWithCallbacks(this.activity, this.storyList, this.storiesData.settings, 0, this.slideIndex, this.runnable, () -> Track.onDismissed());
        }
    }

    @Override
    public void onFailure(String message) {
        DebugHelper.log("Failed to load event story: " + message);
        // The story id goes into the debug event, so story must be non-null here.
        DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, Params.of("storyId", this.story.storyId));
        Track.onDismissed();
        AppStateManager.getInstance().endSession();
    }
}
