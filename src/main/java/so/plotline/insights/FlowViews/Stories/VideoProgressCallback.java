package so.plotline.insights.FlowViews.Stories;

/** Told how far a video has played, as a percentage from 1 to 100. */
public interface VideoProgressCallback {
    void onProgress(String percentage);
}
