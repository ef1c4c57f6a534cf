/*
 * Second stage of loading several flow steps at once: after the combined image load succeeds,
 * onComplete loads fonts, then videos, then runs loadStepResourcesConcurrently over all steps,
 * then text resources, web views and Lottie files, each from the previous stage's completion.
 * Unlike the single-step callback, it has no audio stage. The concurrent stage is the only inner
 * stage with a full listener, so its failures reach the original listener.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import java.util.List;

import so.plotline.insights.Helpers.ResourceLoader.ResourceLoaderListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.Layout;

public class FlowStepsCallback implements ResourceLoaderListener {
    public final FlowStepsLoader loader;
    public final List<FontStyle> fonts;
    public final List<Layout> videos, webViews;
    public final List<String> texts, lotties;

    public FlowStepsCallback(FlowStepsLoader loader, List<FontStyle> fonts, List<Layout> videos, List<String> texts, List<Layout> webViews, List<String> lotties) {
        this.loader = loader;
        this.fonts = fonts;
        this.videos = videos;
        this.texts = texts;
        this.webViews = webViews;
        this.lotties = lotties;
    }

    @Override
    public void onComplete() {
        // Load the remaining resources one after another, then notify the original listener
        Context context = loader.context;
        List<FlowStep> steps = loader.steps;
        ResourceLoaderListener callback = loader.callback;
        // The font and video stages are lambdas that define only onComplete, so their failures go
        // to the interface's default onFailure and never reach callback here.
        ResourceLoader.loadFontResources(context, fonts, () ->
                ResourceLoader.loadVideos(context, videos, () ->
                    ResourceLoader.loadStepResourcesConcurrently(context, steps, new ResourceLoaderListener() {
                        @Override
                        public void onComplete() {
                            // Texts are loaded against the whole step list, and only after every
                            // step's concurrent load has completed.
                            ResourceLoader.loadStepsResources(context, texts, steps, () ->
                                ResourceLoader.preloadWebViews(context, webViews, () ->
                                    ResourceLoader.loadLottieResources(context, lotties, callback)));
                        }

                        // A slide image failure ends the load here, so the original listener hears it.
                        @Override
                        public void onFailure(String errorMessage) {
                            callback.onFailure(errorMessage);
                        }
                    })));
    }

    @Override
    public void onFailure(String errorMessage) {
        // Pass the failure on to the original listener
        loader.callback.onFailure(errorMessage);
    }
}
