/*
 * Starts resource loading for a list of FlowSteps when its own onComplete is called. It walks
 * every step's layout and merges each kind of resource into one list across all steps. It then
 * loads every image in a single call and passes the other lists to a FlowStepsCallback. The lists
 * keep step order and any duplicates, since addAll does no de-duplication. Failures go straight to
 * the listener given to the constructor.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.StepViewFactory;
import so.plotline.insights.Helpers.ResourceLoader.ResourceLoaderListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.Layout;

public class FlowStepsLoader implements ResourceLoaderListener {

    /**
     * Stored as passed in, not copied; FlowStepsCallback reads this same list later for the
     * per-step and text stages.
     */
    public final List<FlowStep> steps;
    public final Context context;
    public final ResourceLoaderListener callback;

    public FlowStepsLoader(List<FlowStep> flowSteps, Context context, ResourceLoaderListener listener) {
        steps = flowSteps;
        this.context = context;
        this.callback = listener;
    }

    @Override
    public void onComplete() {
        // The lists are created anew on each call, so calling onComplete again starts from empty
        // lists.
        List<String> allImages = new ArrayList<>();
        List<FontStyle> allFonts = new ArrayList<>();
        List<Layout> allVideos = new ArrayList<>();
        List<String> allTexts = new ArrayList<>();
        List<String> allLotties = new ArrayList<>();
        List<Layout> allWebUrls = new ArrayList<>();

        // Group resources by type in one pass
        for (FlowStep step : steps) {
            Layout layout = step.layout;
            allImages.addAll(StepViewFactory.collectImageUrls(layout));
            allFonts.addAll(StepViewFactory.collectFontRequests(layout));
            allVideos.addAll(StepViewFactory.collectVideoSteps(layout));
            allTexts.addAll(StepViewFactory.collectTextStrings(layout));
            allLotties.addAll(StepViewFactory.collectLottieUrls(layout));
            allWebUrls.addAll(StepViewFactory.collectWebViewSteps(layout));
        }

        // Load images first; the callback loads the remaining resources in sequence
        ResourceLoader.loadImages(context, allImages,
            new FlowStepsCallback(this, allFonts, allVideos, allTexts, allWebUrls, allLotties));
    }

    @Override
    public void onFailure(String errorMessage) {
        // Pass the failure on to the original listener
        callback.onFailure(errorMessage);
    }
}
