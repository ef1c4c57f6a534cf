package so.plotline.insights.FlowViews.Stories;

import android.view.View;

/** What a story's slide pages ask of the viewer: move, pause or resume, close, start the bar. */
public interface StoryNavigator {
    void fadeOut(View view);

    void nextStory();

    void previousStory();

    void nextSlide();

    void previousSlide();

    /** Held or buffering: the bar and the chrome stop until onResume. */
    void onPause();

    void onResume();

    void closeStory();

    /** The current slide's media is ready: its bar starts filling. */
    void startProgress();

    void onActionClicked();

    void onPlotlineAction(String stepId, String name, String effectType, String value, String platform);
}
