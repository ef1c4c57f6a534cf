package so.plotline.insights.FlowViews.Stories;

/** Told once a story video is ready (its local path or stream URL, and its size), or failed. */
public interface StoryVideoCallback {
    void onVideoLoaded(String path, int height, int width);

    void onVideoError(Exception e);
}
