/*
 * Starts resource loading for a single FlowStep once its own onComplete is called. It gathers
 * every kind of resource from the step's layout through StepViewFactory, loads the images, and
 * hands the other lists to a FlowStepCallback that chains the remaining loaders. The listener
 * given to the constructor receives the final completion, or any failure forwarded from the image
 * stage.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import java.util.List;

import so.plotline.insights.FlowViews.StepViewFactory;
import so.plotline.insights.Helpers.ResourceLoader.ResourceLoaderListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.Layout;

public class FlowStepLoader implements ResourceLoaderListener {
    public final FlowStep step;
    public final Context context;
    public final ResourceLoaderListener callback;

    public FlowStepLoader(FlowStep step, Context context, ResourceLoaderListener callback) {
        this.step = step;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onComplete() {
        Layout layout = step.layout;

        // Group resources by type in one pass
        List<String> allImages = StepViewFactory.collectImageUrls(layout);
        List<FontStyle> allFonts = StepViewFactory.collectFontRequests(layout);
        List<Layout> allVideos = StepViewFactory.collectVideoSteps(layout);
        List<String> allTexts = StepViewFactory.collectTextStrings(layout);
        List<String> allLotties = StepViewFactory.collectLottieUrls(layout);
        List<Layout> allWebUrls = StepViewFactory.collectWebViewSteps(layout);
        // Audio is read from the step itself, not from the layout, and is downloaded after the
        // videos in FlowStepCallback's chain.
        String audioUrl = step.audioUrl;

        // Load images first; the callback loads the remaining resources in sequence
        ResourceLoader.loadImages(context, allImages,
            new FlowStepCallback(this, allFonts, allVideos, audioUrl, allTexts, allWebUrls, allLotties));
    }

    @Override
    public void onFailure(String errorMessage) {
        // Pass the failure on to the original listener
        callback.onFailure(errorMessage);
    }
}
