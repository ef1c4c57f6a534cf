/*
 * Second stage of loading one flow step's resources: after FlowStepLoader's image load succeeds,
 * onComplete chains fonts, videos, the step's audio, text resources, web views and Lottie files.
 * Each loader starts only from the previous one's completion callback. Only the last loader is
 * given the original listener, so it alone reports overall completion. The lists come from
 * FlowStepLoader, and the loader field supplies the context, step and listener.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import java.util.List;

import so.plotline.insights.Helpers.ResourceLoader.ResourceLoaderListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.Layout;

public class FlowStepCallback implements ResourceLoaderListener {
    public final FlowStepLoader loader;
    public final List<FontStyle> fonts;
    public final List<Layout> videos, webViews;
    public final List<String> texts, lotties;
    public final String audioUrl;

    public FlowStepCallback(FlowStepLoader loader, List<FontStyle> fonts, List<Layout> videos, String audioUrl, List<String> texts, List<Layout> webViews, List<String> lotties) {
        this.loader = loader;
        this.fonts = fonts;
        this.videos = videos;
        this.audioUrl = audioUrl;
        this.texts = texts;
        this.webViews = webViews;
        this.lotties = lotties;
    }

    @Override
    public void onComplete() {
        // Load the remaining resources one after another, then notify the original listener
        Context context = loader.context;
        FlowStep step = loader.step;
        ResourceLoaderListener callback = loader.callback;
        // The inner stages get lambdas that define only onComplete, so a failure in any of them
        // goes to the interface's default onFailure, not to this class or the original listener.
        ResourceLoader.loadFontResources(context, fonts, () ->
                ResourceLoader.loadVideos(context, videos, () ->
                    ResourceLoader.downloadAudio(context, audioUrl, step, () ->
                        ResourceLoader.loadStepResources(context, texts, step, () ->
                            ResourceLoader.preloadWebViews(context, webViews, () ->
                                ResourceLoader.loadLottieResources(context, lotties, callback))))));
    }

    @Override
    public void onFailure(String errorMessage) {
        // Pass the failure on to the original listener
        loader.callback.onFailure(errorMessage);
    }

}
