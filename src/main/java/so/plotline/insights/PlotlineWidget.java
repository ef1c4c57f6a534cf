/*
 * A LinearLayout that fetches the widgets configured for its element id and renders them. A fetch
 * can produce an empty placeholder, a single stories or step widget (drawn natively or handed to
 * Flutter as a spec), or a grouped carousel or grid. Rendering records what is on screen in fields
 * such as shownWidgetIds, shownStepIds, storyIds, groupKey and contentHash. A main-thread refresh
 * loop and the SDK's widget-ready callback then fetch again, compare the result with those fields,
 * and reload only on a difference. renderGeneration is bumped on every render so late async
 * Flutter replies are dropped. Show events are sent once per key through the static sentKeys set,
 * and sizes reach the listener through onWidgetReady, where (0, 0) means nothing to show.
 */
package so.plotline.insights;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.WidgetUpdateTask;
import so.plotline.insights.Database.UiModeListenerTask;
import so.plotline.insights.Database.WidgetFetchTask;
import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.Stories.StoriesView;
import so.plotline.insights.FlowViews.WidgetReloadCallback;
import so.plotline.insights.FlowViews.StepViewFactory;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.CacheManager;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.WidgetUtils;
import so.plotline.insights.Helpers.Params;
import so.plotline.insights.Helpers.RefreshListener;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Helpers.ViewVisibilityTracker;
import so.plotline.insights.Listeners.PlotlineWidgetChangeListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.GridSettings;
import so.plotline.insights.Models.GroupSettings;
import so.plotline.insights.Models.GroupableWidget;
import so.plotline.insights.Models.StoriesWidgetModel;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Models.WidgetConfig;
import so.plotline.insights.Network.EventSender;
import so.plotline.insights.Tasks.TaskExecutor;
import so.plotline.insights.Tasks.WidgetCleanupTask;

public class PlotlineWidget extends LinearLayout {

    /**
     * Shared cache singleton. Each constructor registers viewRefreshCallback with it through a
     * WeakReference, so a cache refresh calls renderView on this widget.
     */
    public CacheManager cacheManager = CacheManager.getInstance();
    /**
     * A list rather than a set because checkForWidgetChange compares it with a one-element list
     * for single widgets, so order and duplicates matter. Its first entry is also the widget id
     * used for Flutter actions and video events.
     */
    public List<String> shownWidgetIds = new ArrayList<>();
    /**
     * Step ids currently shown. checkForWidgetChange compares this set with the step ids of a
     * fresh fetch.
     */
    public Set<String> shownStepIds = new HashSet<>();
    /**
     * Story ids parsed from the stories payload when a STORIES widget renders. Change detection
     * compares them with the ids of a fresh fetch.
     */
    public Set<String> storyIds = new HashSet<>();
    public PlotlineWidgetListener listener;
    @Nullable
    public WidgetReloadCallback reloadCallback = null;
    public String widgetKey;
    /**
     * Cache for computeGroupHeight. Once positive it is returned without recomputing. The
     * change-detection paths reset it to 0 before a refresh.
     */
    public double groupedHeight = 0;
    /**
     * The Lottie loader shown while the preloaded height is reserved. resetPreloadedHeight removes
     * it and nulls it.
     */
    public LottieAnimationView loaderView;
    /**
     * URL of the loader now playing. setPreloadedHeight keeps the running loader unless a
     * different non-empty URL arrives.
     */
    public String loaderUrl = "";
    /**
     * A non-null handler means the refresh loop may be armed. runRefreshLoop does nothing while it
     * is null, and onDetachedFromWindow nulls it.
     */
    public Handler handler = null;
    public Runnable refreshRunnable = null;
    /**
     * Set only when a Flutter spec has been delivered, and cleared on asset failure or in
     * renderNatively. Flutter taps and video events are ignored while it is null.
     */
    public FlowStep currentStep = null;
    public boolean keepAlive = true;
    /**
     * Last interval passed to runRefreshLoop. onAttachedToWindow reads it to decide whether to
     * re-arm the loop. renderView zeroes it when the restart-on-attach flag is on.
     */
    public int refreshIntervalMillis = 0;
    public String elementId;
    public WidgetConfig widgetConfig;
    public View contentView;
    public ViewVisibilityTracker visibilityTracker;
    /**
     * Step id that Flutter refused. getFlutterDeclineReason forces native rendering for that step
     * id from then on.
     */
    public String declinedStepId = null;
    /**
     * Render counter. renderFlutterStepWithReplacements captures its value and ignores spec
     * callbacks that arrive after any later bump.
     */
    public final AtomicInteger renderGeneration = new AtomicInteger(0);
    public final void bumpGeneration() { renderGeneration.incrementAndGet(); }

    public CarouselView carousel;
    /**
     * Container height in dp of the last carousel built by buildGroupedCarousel. clearCarousel
     * resets it to 0, so a grid render falls back to groupedHeight.
     */
    public double groupHeight = 0;

    /**
     * Built by buildGroupKey when a group renders. A differing key on a later fetch counts as a
     * change.
     */
    public String groupKey = null;
    /**
     * Content hash of what is shown: one widget's hash, or the sorted join from buildContentHash
     * for a group.
     */
    public String contentHash = null;

    /**
     * Parallel to stepList, and indexed by carousel card position for trackStepShown. Both lists
     * are replaced only after every carousel card has been built.
     */
    public final List<StoriesWidgetModel> widgetList = new ArrayList<>();
    public final List<FlowStep> stepList = new ArrayList<>();

    public interface RenderListener {
        void onRender();
    }
    public JSONObject widgetSpec;

    /**
     * Dedup key for a step's show event, for example widget "w1" and step "s2" give "w1_s2".
     */
    public static String makeKey(String widgetId, String stepId) {
        return widgetId + "_" + stepId;
    }

    /**
     * Static, so it is shared by every PlotlineWidget. Each key sends its show event once, and
     * nothing in this class removes keys. It holds both widgetId_stepId keys and bare element ids
     * used for group events.
     */
    public static final HashSet<String> sentKeys = new HashSet<>();
    /**
     * Element ids whose height-in animation has finished. With animateOnce set this stops further
     * animations, and it makes shouldShowLoader return true for that element.
     */
    public static ConcurrentHashMap<String, Boolean> preloadedWidgetIds = new ConcurrentHashMap<>();


    /**
     * Saved horizontal offset of the grid's scroll view. It is restored after a re-render that
     * again shows several widgets.
     */
    public int scrollX = 0;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            WidgetCleanupTask.cleanup();

            boolean isKmpCache = "KMP".equals(Plotline.getInstance().getFramework()) && Plotline.getInstance().getShouldCacheKmpWidgets(getContext());
            boolean shouldRestartWidgetRefreshOnAttach = Plotline.getInstance().getShouldRestartWidgetRefreshOnAttach();

            // Example: the widget was detached (handler nulled) and is now reattached with
            // refreshIntervalMillis 30000 and the restart-on-attach flag on. A new main-looper
            // handler is made and the loop is re-armed. With a live handler nothing is re-armed,
            // which avoids a second parallel loop.
            if (shouldRestartRefresh(refreshIntervalMillis, handler != null, isKmpCache, shouldRestartWidgetRefreshOnAttach)) {
                handler = new Handler(Looper.getMainLooper());
                runRefreshLoop(refreshIntervalMillis);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (handler != null) {
                // Removing every pending message cancels the scheduled refresh tick. Nulling the
                // handler lets shouldRestartRefresh see the loop as stopped on the next attach.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            // The bump makes any Flutter spec reply still in flight for this view be ignored after
            // detach.
            bumpGeneration();
            if (visibilityTracker != null) {
                visibilityTracker.detach();
            }

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        try {
            // A window visibility change can change whether the widget counts as seen, so the
            // tracker re-evaluates its queued show actions.
            if (visibilityTracker != null) {
                visibilityTracker.checkVisibility();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        try {
            if (visibilityTracker != null) {
                visibilityTracker.checkVisibility();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Used when the widget is inflated from a layout XML file.
     */
    public PlotlineWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        try {
            this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LayoutInflater inflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                inflater.inflate(R.layout.plotline_view_layout, this, true);
            }
            renderView();
            cacheManager.register(new WeakReference<>(viewRefreshCallback));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Creates a widget for the given element id.
     */
    public PlotlineWidget(Context context, String clientElementId) {
        super(context);
        try {
            // The tag lets code look this widget up by element id.
            this.setTag(clientElementId);
            this.elementId = clientElementId;

            this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LayoutInflater inflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                inflater.inflate(R.layout.plotline_view_layout, this, true);
            }
            renderView();
            cacheManager.register(new WeakReference<>(viewRefreshCallback));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public PlotlineWidget(Context context, String clientElementId, PlotlineWidgetListener plotlineWidgetListener) {
        super(context);
        try {
            this.setTag(clientElementId);
            this.elementId = clientElementId;
            this.listener = plotlineWidgetListener;

            this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LayoutInflater inflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                inflater.inflate(R.layout.plotline_view_layout, this, true);
            }
            renderView();
            cacheManager.register(new WeakReference<>(viewRefreshCallback));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Unlike the other constructors this one does not render. elementId stays null until
     * setElementId is called, which triggers the first render.
     */
    public PlotlineWidget(Context context) {
        super(context);
        try {
            this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LayoutInflater inflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                inflater.inflate(R.layout.plotline_view_layout, this, true);
            }
            cacheManager.register(new WeakReference<>(viewRefreshCallback));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Initializes the database before queuing WidgetUpdateTask with an empty array.
     */
    public static void clearWidgetData(Context context) {
        try {
            Plotline.getInstance().initializeDb(context);
            TaskExecutor.execute(new WidgetUpdateTask(new JSONArray()));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Decides whether runRefreshLoop should be re-armed when the view re-attaches to a window.
    public static boolean shouldRestartRefresh(int activeRefreshIntervalMillis, boolean hasHandler,
                                               boolean isKmpCacheReattach, boolean isReattachRestartEnabled) {
        // Examples: (0, false, true, true) gives false because no interval was ever set; (5000,
        // true, true, true) gives false because a loop is already armed; (5000, false, false,
        // true) gives true.
        if (activeRefreshIntervalMillis <= 0) return false;
        if (hasHandler) return false;
        return isKmpCacheReattach || isReattachRestartEnabled;
    }

    /**
     * Returns true when the element is not marked for animation in the animate map, or when it has
     * already animated once and the config is null or animate-once. Example: an element marked for
     * animation and not yet in preloadedWidgetIds gets false. setPreloadedHeight and
     * resetPreloadedHeight then both return early, and animateHeightIn supplies the height
     * instead.
     */
    public final boolean shouldShowLoader() {
        boolean shouldAnimate = Plotline.getInstance().getShouldAnimateMap().containsKey(elementId) && Boolean.TRUE.equals(Plotline.getInstance().getShouldAnimateMap().get(elementId));
        boolean animateOnce = widgetConfig == null || widgetConfig.animateOnce;
        return !shouldAnimate || (preloadedWidgetIds.containsKey(elementId) && animateOnce);
    }

    /**
     * Renders a single fetched widget. A null model, or a model with no step and incomplete
     * stories data, gives the empty state. STORIES and DEFAULT types render, and any other type
     * leaves the view as it is.
     */
    public final void renderWidget(Boolean shouldPreloadHeight, StoriesWidgetModel widget) {
        if (widget == null || (widget.step == null && !widget.storiesData.hasRequiredData)) {
            showEmptyWidget();
            return;
        }
        // May replace a running loader when the widget carries a different non-empty loader URL.
        setPreloadedHeight(widget.preloadedLoaderUrl);
        DebugHelper.log("Loading widget for " + elementId + " with widgetId " + widget.widgetId);
        widgetSpec = widget.spec;
        keepAlive = widget.keepAlive;
        widgetKey = widget.widgetKey;
        widgetConfig = widget.config;
        switch (widget.type) {
            case "STORIES":
                // With the legacy material flag on, a stories widget returns without rendering or
                // calling the listener.
                if(Plotline.getInstance().getShouldUseLegacyMaterial())
                    return;
                storyIds = Analytics.parseStoryIds(widget.storiesData.stories);
                // A header is turned into a synthetic WIDGET step with a per-element id and its
                // assets are loaded first. If loading fails, the stories render without the
                // header. Either way the story-group show event is queued.
                if (widget.storiesData.settings.widgetHeader != null) {
                    FlowStep step = new FlowStep();
                    step.type = "WIDGET";
                    step.layout = widget.storiesData.settings.widgetHeader;
                    step.stepId = "PL_STORY_HEADER_" + elementId;

                    ResourceLoader.loadStepAssets(getContext(), step, new ResourceLoader.ResourceLoaderListener() {
                        @Override
                        public void onComplete() {
                            trackStoryGroupFor(PlotlineWidget.this);
                            renderWidgetStepFor(PlotlineWidget.this, widget, step);
                        }

                        @Override
                        public void onFailure(String error) {
                            DebugHelper.log("Failed to load widget resources: " + error);
                            currentStep = null;
                            DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, Params.of("stepId", step.stepId, "flowId", elementId));
                            if (step != null) {
                                Map<String, Object> params = new LinkedHashMap<>(Params.of("stepId", step.stepId, "flowId", elementId));
                                DebugHelper.sendAnalyticsEvent(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, params);
                            }
                            trackStoryGroupFor(PlotlineWidget.this);
                            renderSingleWidgetFor(PlotlineWidget.this, widget);
                        }
                    });
                } else {
                    trackStoryGroupShown();
                    renderSingleWidget(widget);
                }
                break;
            case "DEFAULT":
                FlowStep step = widget.step;
                // Shown state is recorded before assets finish loading, so a change check that
                // runs meanwhile already sees this widget as shown.
                shownWidgetIds.add(widget.widgetId);
                contentHash = widget.contentHash;
                if(widget.step != null)
                    shownStepIds.add(widget.step.stepId);
                ResourceLoader.loadStepAssets(getContext(), step, new ResourceLoader.ResourceLoaderListener() {
                    @Override
                    public void onComplete() {
                        renderFlutterStep(widget, step);
                        // With the defer flag on, this reset is skipped here and loadView does it
                        // on the main thread before drawing natively.
                        if(!Plotline.getInstance().getShouldDeferPreloadHeightReset()){
                            resetPreloadedHeight();
                        }
                        // Watched keys re-render the step when their values change. The update is
                        // posted to the main thread, and step.liquidAttributeValues is updated in
                        // place before rendering.
                        if (step.liquidAttributes.size() > 0) {
                            UiModeListenerTask.register(new UiModeListenerTask(step.liquidAttributes, PlotlineWidget.this, changedValues -> {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    boolean hasChanged = false;
                                    for (String k : changedValues.keySet()) {
                                        String oldValue = changedValues.get(k);
                                        String newValue = step.liquidAttributeValues.containsKey(k) ? step.liquidAttributeValues.get(k) : null;
                                        // Example: liquidAttributeValues holds theme=light and the
                                        // update reports theme=dark. The values differ, dark is
                                        // stored, and the step renders again. An update that
                                        // repeats the stored value causes no render.
                                        if (newValue == null || !newValue.equals(oldValue)) {
                                            hasChanged = true;
                                            step.liquidAttributeValues.put(k, changedValues.get(k));
                                        }
                                    }
                                    if (hasChanged) {
                                        renderFlutterStep(widget, step);
                                    }
                                });
                            }));
                        }

                        String key = makeKey(widget.widgetId, step.stepId);

                        // This check only avoids queuing (and possibly creating a visibility
                        // tracker) when the event was already sent. The add inside the action is
                        // the real gate.
                        if (!getSentKeys().contains(key)) {
                            runSaveActionFor(PlotlineWidget.this, key, () -> {
                                // Add returns true only if the key wasn't already present, so this is effectively an atomic test-and-set
                                // and avoiding double-send even if this Runnable is executed more than once.
                                if (!getSentKeys().add(key)) return;
                                EventSender.sendEvent(widget.widgetId, step.stepId, step, widget.widgetKey, "show", "", false, null, null, null, widgetSpec);
                            });
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        DebugHelper.log("Failed to load widget resources: " + error);
                        currentStep = null;
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, Params.of("stepId", step.stepId, "flowId", elementId));
                        if (step != null) {
                            Map<String, Object> params = new LinkedHashMap<>(Params.of("stepId", step.stepId, "flowId", elementId));
                            DebugHelper.sendAnalyticsEvent(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, params);
                        }

                        // Clearing shown state makes the next DEFAULT change check see no tracked
                        // widget id, so it reports a change and the widget reloads.
                        clearShownState();
                        resetPreloadedHeight();
                        if (listener != null) {
                            listener.onWidgetReady(0, 0);
                        }
                        WidgetFetchTask.markFailed(step.stepId);
                    }
                });
                // The refresh loop is armed as soon as asset loading starts, using the widget's
                // own interval. runRefreshLoop replaces any tick already pending, so only one
                // stays scheduled.
                if (widget.refreshEnabled) {
                    if (handler == null) {
                        handler = new Handler(Looper.getMainLooper());
                    }
                    runRefreshLoop(widget.refreshIntervalMs);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sorting makes the result independent of fetch order: hashes "b" and "a" give "a,b" either
     * way. A null widget or null hash anywhere gives null, and change detection then skips the
     * content comparison.
     */
    public static String buildContentHash(List<StoriesWidgetModel> storiesWidgets) {
        List<String> hashes = new ArrayList<>();
        for (StoriesWidgetModel w : storiesWidgets) {
            if (w != null && w.contentHash != null) hashes.add(w.contentHash);
            else return null;
        }
        Collections.sort(hashes);
        return TextUtils.join(",", hashes);
    }

    /**
     * Precondition: a non-empty list whose widgets all have steps, since the first widget's config
     * is read and each w.step.stepId is read. Group key and content hash are recorded before
     * loading so change checks compare against this render.
     */
    public final void renderGroup(List<StoriesWidgetModel> storiesWidgets) {
        widgetConfig = storiesWidgets.get(0).config;
        groupKey = buildGroupKey();
        contentHash = buildContentHash(storiesWidgets);

        List<FlowStep> steps = new ArrayList<>();
        for (StoriesWidgetModel w : storiesWidgets) {
            shownWidgetIds.add(w.widgetId);
            shownStepIds.add(w.step.stepId);
            steps.add(w.step);
        }

        ResourceLoader.loadFlowStepsAssets(getContext(), steps, new ResourceLoader.ResourceLoaderListener() {
            @Override
            public void onComplete() {
                loadGroupedView(steps, storiesWidgets);
                if(!Plotline.getInstance().getShouldDeferPreloadHeightReset()){
                    resetPreloadedHeight();
                }
                trackWidgetGroupFor(PlotlineWidget.this);
            }

            @Override
            public void onFailure(String error) {
                DebugHelper.log("Failed to load widget resources: " + error);
                currentStep = null;
                DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, Params.of("stepId", shownStepIds.toString(), "flowId", elementId));
                // stepId carries the whole set of group step ids as one string, since no single
                // step failed.
                Map<String, Object> params = new LinkedHashMap<>(Params.of("stepId", shownStepIds.toString(), "flowId", elementId));
                DebugHelper.sendAnalyticsEvent(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, params);

                clearShownState();
                resetPreloadedHeight();
                if (listener != null) {
                    listener.onWidgetReady(0, 0);
                }
            }
        });

        // Groups re-arm the loop with the global dynamic-widget interval rather than a per-widget
        // setting.
        if (Plotline.getInstance().getShouldRefreshDynamicWidgets()) {
            if (handler == null) handler = new Handler(Looper.getMainLooper());
            runRefreshLoop(Plotline.getInstance().getDynamicWidgetRefreshIntervalInMilliseconds());
        }
    }

    public final void showEmptyWidget() {
        // 0-dim signals "this widget has nothing to show".
        DebugHelper.log("No widget configured for " + elementId);
        clearShownState();
        currentStep = null;
        resetPreloadedHeight();
        if (listener != null) {
            listener.onWidgetReady(0, 0);
        }
        // Each tick of this loop sees an empty fetch as a change and reloads. The reload lands
        // here again and re-arms, so polling continues until a widget appears.
        if (Plotline.getInstance().getShouldRefreshDynamicWidgets()) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            runRefreshLoop(Plotline.getInstance().getDynamicWidgetRefreshIntervalInMilliseconds());
        }
    }

    public final void trackStoryGroupShown() {
        String key = elementId;
        // The key is the bare element id, so the story-group show event goes out once per element
        // for all instances of this view.
        if (sentKeys.contains(key)) return;
        runSaveAction(key, () -> {
            if (!sentKeys.add(key)) return;
            EventSender.sendEvent("STORY_GROUP", elementId, null, null, "show", "", false, null, null, null, null);
        });
    }

    public final void trackWidgetGroupShown() {
        String key = elementId;
        if (sentKeys.contains(key)) return;
        runSaveAction(key, () -> {
            if (!sentKeys.add(key)) return;
            EventSender.sendEvent("WIDGET_GROUP", elementId, null, null, "show", "", false, null, null, null, null);
        });
    }

    /**
     * The gate flag is read on AsyncTask's serial executor, and the action then runs on the main
     * thread. If gated, the action is queued on a lazily created visibility tracker, which decides
     * when it runs. If queuing throws, the action runs at once. If the executor rejects the task,
     * the action runs synchronously on the caller's thread.
     */
    public final void runSaveAction(final String key, final Runnable saveAction) {
        if (saveAction == null) return;
        try {
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                boolean canGate;
                try {
                    canGate = Plotline.getInstance().getShouldGateWidgetSaveOnVisibility();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                    // If the flag can't be read, the action is not gated, so the event is sent
                    // rather than held.
                    canGate = false;
                }
                final boolean shouldGate = canGate;

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (shouldGate) {
                        try {
                            if (visibilityTracker == null) {
                                visibilityTracker = createVisibilityTracker();
                            }
                            visibilityTracker.enqueue(key, saveAction);
                            return;
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    try {
                        saveAction.run();
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                });
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
            try {
                saveAction.run();
            } catch (Exception ignored) {
            }
        }
    }

    public final ViewVisibilityTracker createVisibilityTracker() {
        String framework = Plotline.getInstance().getFramework();
        // FLUTTER and KMP hosts are flagged as cross-platform when the tracker is built. Threshold
        // and duration come from SDK settings.
        boolean isCrossPlatform = "FLUTTER".equals(framework) || "KMP".equals(framework);

        return new ViewVisibilityTracker(this, Plotline.getInstance().getWidgetVisibilityThreshold(), Plotline.getInstance().getWidgetVisibilityDurationMs(), isCrossPlatform);
    }

    public final void renderSingleWidget(StoriesWidgetModel widget) {
        renderWidgetStep(widget, null);
    }

    /**
     * Posted to the main thread because it replaces child views. With a header step the content is
     * a vertical stack: the header view, if one was created, above a StoriesView. Header taps run
     * carryOutEffect and send a click event under the header's step id.
     */
    public final void renderWidgetStep(StoriesWidgetModel widget, FlowStep headerStep) {
        new Handler(Looper.getMainLooper()).post(() -> {
            resetPreloadedHeight();
            if (headerStep != null) {
                contentView = new LinearLayout(getContext());
                ((LinearLayout) contentView).setOrientation(VERTICAL);
                contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                View headerView = StepViewFactory.createFlowView(getContext(), headerStep, new AppStateManager.ActionSink(widget.widgetId, widget.widgetKey, (stepId, action, effect, target, platform, requireDismiss, isDismissed) -> {
                    String deepLink = carryOutEffect(getContext(), effect, target, platform);
                    if (effect != null) {
                        EventSender.sendEvent(widget.widgetId, headerStep.stepId, headerStep, widget.widgetKey, "click", action, effect.equals("END") || effect.equals("REDIRECTANDEND"), deepLink, effect, target, widgetSpec);
                    }
                }));
                if(headerView != null)
                    ((LinearLayout)contentView).addView(headerView);
                ((LinearLayout)contentView).addView(new StoriesView(getContext(), widget));
            } else {
                contentView = new StoriesView(getContext(), widget);
            }

            if (contentView == null) {
                if (listener != null) {
                    listener.onWidgetReady(0, 0);
                }
                return;
            }

            // Clearing all children also drops any loader view before the new content goes in.
            this.removeAllViews();

            // The model must belong to this element. Otherwise nothing is shown, shown state is
            // cleared and (0, 0) is reported.
            if (widget.clientElementId != null && elementId != null && widget.clientElementId.equals(elementId)) {
                // The widget's scale is passed as the preloaded height to animate to.
                // animateHeightIn adds the child itself, either now or when the animation ends.
                boolean transitionAnimationRan = animateHeightIn(contentView, widget.scale);

                // The padding array is ordered top, right, bottom, left, while setPadding takes
                // left, top, right, bottom. Example: [8, 16, 8, 4] gives left 4, top 8, right 16
                // and bottom 8 dp.
                contentView.setPadding(
                        (int) DimenUtils.dpToPx(widget.storiesData.settings.padding[3]),
                        (int) DimenUtils.dpToPx(widget.storiesData.settings.padding[0]),
                        (int) DimenUtils.dpToPx(widget.storiesData.settings.padding[1]),
                        (int) DimenUtils.dpToPx(widget.storiesData.settings.padding[2])
                );

                if (!transitionAnimationRan) {
                    // Without an animation the size is reported once, after the first layout. The
                    // listener removes itself on that first call.
                    contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                    int width = contentView.getWidth();
                                    int height = contentView.getHeight();
                                    DebugHelper.log("Transition Height: " + width + ", " + height);

                                    if (listener != null) {
                                        listener.onWidgetReady((int) DimenUtils.pxToDp(width), (int) DimenUtils.pxToDp(height));
                                    }
                                }
                            });
                }
            } else {
                clearShownState();
                if (listener != null) {
                    listener.onWidgetReady(0, 0);
                }
            }
        });
    }



    /**
     * Returns true when it started a 300 ms expand from 0 to the preloaded height, in which case
     * the child is added only when the animation ends. Returns false when the child was added at
     * once. Example: preload enabled, height 120 dp, not yet animated: each frame sets this view's
     * height and reports width and current height in dp to the listener.
     */
    public final boolean animateHeightIn(View child, double preloadedHeight) {
        try {
            // Animation needs preload enabled and a positive height. It is also skipped once the
            // element has animated, if the config says animate once.
            boolean willHandle = widgetConfig != null && widgetConfig.preloadEnabled && preloadedHeight > 0 && (!preloadedWidgetIds.containsKey(elementId) || !widgetConfig.animateOnce);
            if (willHandle) {
                // The original height (WRAP_CONTENT when there are no params) is captured before
                // being forced to 0, so it can be restored at the end.
                final int finalHeight = getLayoutParams() != null ? getLayoutParams().height : LayoutParams.WRAP_CONTENT;
                final int transformedHeight = (int) DimenUtils.dpToPx((float) preloadedHeight);

                final ViewGroup.LayoutParams animLayoutParams = getLayoutParams();
                if (animLayoutParams != null) {
                    animLayoutParams.height = 0;
                    setLayoutParams(animLayoutParams);
                }

                ValueAnimator animator = ValueAnimator.ofInt(0, transformedHeight);
                animator.setDuration(300);

                animator.addUpdateListener(animation -> {
                    int value = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams params = getLayoutParams();
                    if (params != null) {
                        params.height = value;
                        PlotlineWidget.this.setLayoutParams(params);
                    }

                    if (listener != null) {
                        int width = (int) DimenUtils.pxToDp(PlotlineWidget.this.getWidth());
                        int height = (int) DimenUtils.pxToDp(value);
                        DebugHelper.log("Transition Height: " + width + " " + height);
                        listener.onWidgetReady(width, height);
                    }
                });

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Marking the element makes later renders skip the animation under
                        // animateOnce, and makes shouldShowLoader return true for it.
                        preloadedWidgetIds.put(elementId, true);

                        // The child is not attached yet, so it is measured at this view's exact
                        // width with unbounded height, plus margins, to report its final size.
                        final int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
                        final int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                        child.measure(widthSpec, heightSpec);

                        int width = child.getMeasuredWidth();
                        int height = child.getMeasuredHeight();

                        if (child.getLayoutParams() instanceof MarginLayoutParams) {
                            MarginLayoutParams p = (MarginLayoutParams) child.getLayoutParams();
                            width += p.leftMargin + p.rightMargin;
                            height += p.topMargin + p.bottomMargin;
                        }

                        int widthDp = (int) DimenUtils.pxToDp(width);
                        int heightDp = (int) DimenUtils.pxToDp(height);
                        DebugHelper.log("Transition Height Final:" + widthDp + ", " + heightDp);
                        if (listener != null) {
                            listener.onWidgetReady(widthDp, heightDp);
                        }

                        // Posted so the child is added, optionally faded in over 200 ms, and the
                        // height restored after the final size has been reported.
                        PlotlineWidget.this.post(() -> {
                            if (widgetConfig.animationType.equals("EXPAND_AND_FADE")) {
                                child.setAlpha(0f);
                            }
                            PlotlineWidget.this.addView(child);
                            if (widgetConfig.animationType.equals("EXPAND_AND_FADE")) {
                                child.animate()
                                        .alpha(1f)
                                        .setDuration(200)
                                        .start();
                            }
                            ViewGroup.LayoutParams params = getLayoutParams();
                            if (params != null) {
                                params.height = finalHeight;
                                PlotlineWidget.this.setLayoutParams(params);
                            }
                        });
                    }
                });

                animator.start();
                return true;
            }
            PlotlineWidget.this.addView(child);
        } catch (Exception err) {
            // Any error still shows the content without animation, and false is returned.
            PlotlineWidget.this.addView(child);
            DebugHelper.logException(err);
        }
        return false;
    }

    public final boolean canRenderInFlutter(StoriesWidgetModel widget) {
        String reason = getFlutterDeclineReason(widget);
        if (reason != null) {
            DebugHelper.log("PlotlineFlutterRender: NATIVE " + elementId + " (" + reason + ")");
            return false;
        }
        return true;
    }

    /**
     * Returns null when the widget may go to Flutter, otherwise a short reason. Checks run in
     * order: earlier decline for this step, render mode, host framework, widget type, test user.
     * Last, the layout check's result is passed through, so a non-null string from it also forces
     * native rendering. Errors return "error".
     */
    public final String getFlutterDeclineReason(StoriesWidgetModel widget) {
        if (widget == null) return "no widget";
        try {
            if (widget.step != null && widget.step.stepId.equals(declinedStepId)) return "Flutter declined earlier";
            if (!"FLUTTER".equals(widget.renderMode)) return "renderMode=" + widget.renderMode;
            if (!"FLUTTER".equals(Plotline.getInstance().getFramework())) return "framework=" + Plotline.getInstance().getFramework();
            if (!"DEFAULT".equals(widget.type)) return "widgetType=" + widget.type;
            if (Plotline.getInstance().getIsTestUser()) return "test user";
            return (widget.step != null) ? WidgetUtils.validateLayout(widget.step.layout) : null;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return "error";
        }
    }

    /**
     * Renders with a copy of the replacements, so later updates to step.liquidAttributeValues
     * cannot change a request already in flight.
     */
    public final void renderFlutterStep(StoriesWidgetModel widget, FlowStep step) {
        Map<String, String> replacements = step.liquidAttributeValues != null ? new HashMap<>(step.liquidAttributeValues) : new HashMap<>();
        renderFlutterStepWithReplacements(widget, step, replacements);
    }

    public final void renderFlutterStepWithReplacements(StoriesWidgetModel widget, FlowStep step, Map<String, String> replacements) {
        // Callers on other threads are re-posted to the main thread, so the generation check and
        // view work happen there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> renderFlutterStepWithReplacements(widget, step, replacements));
            return;
        }

        // The bump comes before the Flutter check, so a spec reply still pending from an earlier
        // render is discarded even when this render goes native.
        bumpGeneration();

        if (!canRenderInFlutter(widget)) {
            loadView(step, widget.scale);
            return;
        }

        // Captured after the bump. Any later render, reload or detach changes the counter and
        // voids this request's callbacks.
        int generation = renderGeneration.get();
        WidgetUtils.prepareWidgetSpec(getContext(), widget, step, replacements, new WidgetUtils.WidgetSpecListener() {
            @Override
            public void onSpecReady(JSONObject spec) {
                // Ignore replies that belong to a superseded render
                if (generation != renderGeneration.get()) return;
                setCurrentStepFor(PlotlineWidget.this, step);
                DebugHelper.log("PlotlineFlutterRender: spec sent " + elementId + " widgetId " + widget.widgetId + " stepId " + step.stepId);
                resetPreloadedHeight();
                if (listener != null) {
                    listener.onWidgetSpecReady(spec);
                    // Once the spec is handed over, (0, 0) is reported for this native view.
                    listener.onWidgetReady(0, 0);
                }
            }

            @Override
            public void onSpecFailed(String reason) {
                if (generation != renderGeneration.get()) return;
                DebugHelper.log("PlotlineFlutterRender: NATIVE " + elementId + " (spec unavailable: " + reason + ")");
                loadView(step, widget.scale);
            }
        });
    }

    /**
     * perRow equals the step count, so the default grid is a single row. Example: 3 steps give one
     * row of 3 with 10 dp gaps.
     */
    public final GridSettings buildGridSettings(List<FlowStep> steps) {
        GridSettings gs = new GridSettings();
        gs.mode        = 1;
        gs.perRow      = steps.size();
        gs.horizontalSpacing = 10;
        gs.verticalSpacing   = 10;
        return gs;
    }

    /**
     * A carousel is tried only when this element has valid group settings and more than one step.
     * If it can't be built, the grid is used. clearCarousel runs before each attempt, so lists and
     * heights from an earlier build don't remain.
     */
    public final View buildCarouselOrGrid(Context ctx, Styles rootStyle, List<FlowStep> steps, List<StoriesWidgetModel> storiesWidgets) {
        clearCarousel();

        GroupableWidget gw = getGroupableWidget();
        if (gw != null && gw.valid() && steps.size() > 1) {
            GroupSettings gs = gw.settings;
            String groupBgColor = gw.bgColor;
            View carouselView = buildGroupedCarousel(ctx, rootStyle, steps, storiesWidgets, gs, groupBgColor);
            if (carouselView != null) {
                return carouselView;
            }
            clearCarousel();
        }

        return buildGridLayout(ctx, rootStyle, steps, buildGridSettings(steps), storiesWidgets);
    }

    /**
     * Returns a horizontally scrollable grid, or null when perRow is 0 or any step view can't be
     * built. Row count is ceil(steps / perRow), for example 5 steps at 2 per row give rows of 2, 2
     * and 1. Show events for every cell are queued at build time rather than as cells scroll into
     * view.
     */
    public final View buildGridLayout(Context ctx, Styles rootStyle, List<FlowStep> steps, GridSettings gs, List<StoriesWidgetModel> storiesWidgets) {
        double groupHeight = computeGroupHeight(storiesWidgets);
        LinearLayout wrapper = new LinearLayout(ctx);
        wrapper.setOrientation(VERTICAL);
        wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (gs.perRow == 0) {
            return null;
        }

        int idx  = 0;
        int rows = (int) Math.ceil(steps.size() / (double) gs.perRow);

        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(HORIZONTAL);
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            for (int c = 0; c < gs.perRow; c++) {
                if (idx >= steps.size()) break;

                FlowStep step = steps.get(idx);
                StoriesWidgetModel widget = storiesWidgets.get(idx);
                idx++;

                AppStateManager.ActionCallback callback = makeActionListener(ctx, widget, step);
                View inner = StepViewFactory.createFlowView(ctx, step, callback);
                if (inner == null) {
                    return null;
                }

                String key = makeKey(widget.widgetId, step.stepId);
                if (!sentKeys.contains(key)) {
                    runSaveAction(key, () -> {
                        if (!sentKeys.add(key)) return;
                        EventSender.sendEvent(widget.widgetId, step.stepId, step, widget.widgetKey, "show", "", false, null, null, null, widget.spec);
                    });
                }


                // Each cell is groupHeight × scale dp wide and groupHeight dp tall, weighted 1.
                // Example: height 100 and scale 1.5 give 150 × 100 dp.
                LayoutParams cellLp = new LayoutParams(
                        (int) DimenUtils.dpToPx((float) groupHeight * step.scale.floatValue()),
                        (int) DimenUtils.dpToPx((float) groupHeight),
                        1f
                );

                // The step view's first child is set to fill the cell.
                if (inner instanceof ViewGroup && ((ViewGroup) inner).getChildCount() > 0) {
                    ViewGroup innerContainer = (ViewGroup) inner;
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    innerContainer.getChildAt(0).setLayoutParams(flp);
                }

                int outerRightMargin = (int) DimenUtils.dpToPx(step.layout.margin[1]);
                int outerLeftMargin = (int) DimenUtils.dpToPx(step.layout.margin[3]);
                int lm = (c != 0) ? (int) DimenUtils.dpToPx(gs.horizontalSpacing) : 0;
                int tm = (r != 0) ? (int) DimenUtils.dpToPx(gs.verticalSpacing) : 0;
                // The first column takes the step's own left margin and later columns take the
                // horizontal spacing. Rows after the first get vertical spacing on top. Only the
                // last column takes the step's right margin.
                cellLp.setMargins((c != 0) ? lm : outerLeftMargin,
                        tm,
                        (c != gs.perRow - 1) ? 0 : outerRightMargin,
                        0);
                inner.setLayoutParams(cellLp);
                row.addView(inner);
            }
            wrapper.addView(row);
        }

        if (StringUtils.isNotEmpty(rootStyle.bgColor)) {
            wrapper.setBackgroundColor(Color.parseColor(rootStyle.bgColor));
        }

        // Apply wrapper-level design params
        float height = DimenUtils.dpToPx(0F);
        // The minimum width is one group height, converted to px.
        float width  = DimenUtils.dpToPx((float) groupHeight);
        wrapper.setMinimumHeight((int) height); wrapper.setMinimumWidth((int) width);

        HorizontalScrollView hsv = new HorizontalScrollView(ctx);
        // The element-specific tag lets saveScrollPosition and applyScrollPosition find this
        // scroll view later.
        hsv.setTag("PL_SwipeStripScrollView_" + elementId);
        hsv.setHorizontalScrollBarEnabled(false);
        hsv.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                (int) DimenUtils.dpToPx((float) groupHeight)
        ));
        hsv.addView(wrapper);
        return hsv;
    }

    public final GroupableWidget getGroupableWidget() {
        try {
            // A null elementId throws here, and the catch returns null, the same as an empty id.
            if (elementId.isEmpty()) return null;
            return Plotline.getInstance().getGroupableWidgets().get(elementId);
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * Joins every group setting and the background color with "|", so changing any one of them
     * gives a different key and a reload. Returns null when the element has no valid group
     * settings, and two nulls compare equal in checkForWidgetChange.
     */
    public final String buildGroupKey() {
        try {
            GroupableWidget gw = getGroupableWidget();
            if (gw == null) return null;
            if (!gw.valid()) return null;

            GroupSettings gs = gw.settings;
            if (gs == null) return null;

            return gs.groupName + "|" + gs.groupId + "|" +
                    gs.wrap + "|" + gs.scrollable + "|" +
                    gs.scrollScale + "|" + gs.snapToCard + "|" +
                    gs.addTrailingSpace + "|" + gs.fullWidthLast + "|" +
                    gs.dotWidth + "|" + gs.dotHeight + "|" +
                    gs.spacing + "|" + gs.extra + "|" +
                    gs.extraPadding + "|" + gs.leftInset + "|" +
                    gs.rightInset + "|" + gs.bottomInset + "|" +
                    gs.label + "|" + gw.bgColor;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * Called by the carousel with a card position. It looks up the matching entries of widgetList
     * and stepList, ignores positions outside either list, and queues a show event once per
     * widgetId_stepId key.
     */
    public final void trackStepShown(int position) {
        try {
            if (position < 0 || position >= widgetList.size()) return;
            if (position >= stepList.size()) return;
            StoriesWidgetModel widget = widgetList.get(position);
            FlowStep step = stepList.get(position);
            if (widget == null || step == null) return;

            String key = makeKey(widget.widgetId, step.stepId);
            if (sentKeys.contains(key)) return;
            runSaveAction(key, () -> {
                if (!sentKeys.add(key)) return;
                EventSender.sendEvent(widget.widgetId, step.stepId, step, widget.widgetKey, "show", "", false, null, null, null, widget.spec);
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public final void clearCarousel() {
        try {
            // Release comes before dropping the reference, followed by the parallel lists and
            // groupHeight, which all describe the old carousel.
            if (carousel != null) carousel.release();
            carousel = null;
            widgetList.clear();
            stepList.clear();
            groupHeight = 0;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Result: the smallest widget scale times this element's configured scale factor, or 0.85 when
     * none is set. Example: scales 200 and 150 give 127.5. The value is cached in groupedHeight.
     * An empty list returns 0 and caches nothing.
     */
    public final double computeGroupHeight(List<StoriesWidgetModel> storiesWidgets) {
        if (groupedHeight > 0) return groupedHeight;

        double minScale = Double.POSITIVE_INFINITY;
        for (StoriesWidgetModel w : storiesWidgets) {
            minScale = Math.min(minScale, w.scale);
        }
        if (minScale == Double.POSITIVE_INFINITY) return 0;

        Double scaleFactor = Plotline.getInstance().getGroupedWidgetScaleFactors().get(elementId);
        if (scaleFactor == null) scaleFactor = 0.85;
        double height = minScale * scaleFactor;
        groupedHeight = height;
        return height;
    }

    /**
     * Wraps the step view in a centered FrameLayout holder. With a positive finite step scale, the
     * view is cardWidth wide and the smaller of cardHeight and round(cardWidth / scale) tall.
     * Example: width 800, scale 2 and card height 500 give 800 × 400. Otherwise it fills the
     * holder. Returns null on failure.
     */
    public final View buildCardView(Context ctx, FlowStep step, StoriesWidgetModel widget, int cardWidthPx, int cardHeightPx) {
        try {
            AppStateManager.ActionCallback callback = makeActionListener(ctx, widget, step);
            View inner = StepViewFactory.createFlowView(ctx, step, callback);
            if (inner == null) return null;

            if (inner instanceof ViewGroup && ((ViewGroup) inner).getChildCount() > 0) {
                View child = ((ViewGroup) inner).getChildAt(0);
                if (child != null) {
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    child.setLayoutParams(flp);
                }
            }

            FrameLayout holder = new FrameLayout(ctx);
            holder.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

            double scale = (step.scale != null) ? step.scale : 0;
            int measuredWidth = cardWidthPx;
            int measuredHeight = cardHeightPx;
            FrameLayout.LayoutParams innerLp;
            if (scale > 0 && !Double.isInfinite(scale) && !Double.isNaN(scale)) {
                int heightPx = Math.max(1, (int) Math.round(measuredWidth / scale));
                measuredHeight = Math.min(cardHeightPx, heightPx);
                innerLp = new FrameLayout.LayoutParams(measuredWidth, measuredHeight);
            } else {
                innerLp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
            }
            innerLp.gravity = Gravity.CENTER;
            holder.addView(inner, innerLp);

            return holder;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * Returns a container holding a CarouselView, or null so the caller falls back to a grid. It
     * needs at least two steps, a widget for each step, and a positive width: its own, else one
     * from DimenUtils.
     */
    public final View buildGroupedCarousel(Context ctx, Styles rootStyle, List<FlowStep> steps, List<StoriesWidgetModel> storiesWidgets, GroupSettings gs, String groupBgColor) {
        try {
            if (steps.size() <= 1) return null;
            if (storiesWidgets.size() < steps.size()) return null;

            double fullHeight = computeGroupHeight(storiesWidgets);
            int containerWidth = this.getWidth();
            if (containerWidth <= 0) containerWidth = DimenUtils.getWidth(ctx, 0);

            if (containerWidth <= 0) {
                return null;
            }

            double scale = 1.0;
            // Scrollable groups make cards a fraction of the width, using scrollScale (0.8 when
            // absent) clamped to 0.1–1.0. Example: width 1080 and no scale give 864 px cards.
            // Non-scrollable cards use the full width.
            if (Boolean.TRUE.equals(gs.scrollable)) {
                double rawScale = (gs.scrollScale != null) ? gs.scrollScale : 0.8;
                scale = Math.min(Math.max(rawScale, 0.1), 1.0);
            }

            int cardWidth = Math.max(1, (int) Math.round(containerWidth * scale));

            double minStepScale = Double.POSITIVE_INFINITY;
            for (FlowStep step : steps) {
                if (step != null && step.scale != null && step.scale > 0) {
                    minStepScale = Math.min(minStepScale, step.scale);
                }
            }
            boolean hasStepScale = minStepScale != Double.POSITIVE_INFINITY;
            // Card height is the card width divided by the smallest positive step scale, for
            // example 864 / 1.6 = 540 px. Without any step scale it is the group height in px.
            int cardHeightPx = hasStepScale
                    ? (int) Math.round(cardWidth / minStepScale)
                    : (int) DimenUtils.dpToPx((float) fullHeight);
            if (cardHeightPx <= 0) {
                return null;
            }

            List<View> cards = new ArrayList<>();
            List<StoriesWidgetModel> filteredWidgets = new ArrayList<>();
            List<FlowStep> filteredSteps = new ArrayList<>();
            for (int i = 0; i < steps.size(); i++) {
                FlowStep step = steps.get(i);
                StoriesWidgetModel widget = storiesWidgets.get(i);
                // Any missing step, widget or card abandons the whole carousel rather than showing
                // a partial one.
                if (step == null || widget == null) {
                    return null;
                }
                View card = buildCardView(ctx, step, widget, cardWidth, cardHeightPx);
                if (card == null) {
                    return null;
                }
                cards.add(card);
                filteredWidgets.add(widget);
                filteredSteps.add(step);
            }

            View firstCard = null;
            View lastCard = null;

            // Extra copies of the last and first cards for wrap-around
            if (Boolean.TRUE.equals(gs.wrap)) {
                int lastIndex = steps.size() - 1;
                firstCard = buildCardView(ctx, steps.get(lastIndex), storiesWidgets.get(lastIndex), cardWidth, cardHeightPx);
                lastCard = buildCardView(ctx, steps.get(0), storiesWidgets.get(0), cardWidth, cardHeightPx);
                if (firstCard == null || lastCard == null) {
                    firstCard = null;
                    lastCard = null;
                }
            }

            // The lists are filled only after all cards exist, so carousel positions passed to
            // trackStepShown line up with them.
            widgetList.clear();
            widgetList.addAll(filteredWidgets);
            stepList.clear();
            stepList.addAll(filteredSteps);

            carousel = new CarouselView(ctx, cards, firstCard, lastCard, gs, cardHeightPx, cardWidth, hasStepScale ? minStepScale : 0, this::trackStepShown, this::reportDimensions);

            double containerHeightDp = DimenUtils.pxToDp(cardHeightPx);
            // Trailing space adds the left inset, the larger of the dot dimensions (at least 1)
            // and the right inset. Example: a 180 dp card, insets of 8 and 8 and 6 × 6 dots give
            // 202 dp.
            if (Boolean.TRUE.equals(gs.addTrailingSpace) && !Boolean.TRUE.equals(gs.fullWidthLast)) {
                containerHeightDp += gs.leftInset + Math.max(1, Math.max(gs.dotWidth, gs.dotHeight)) + gs.rightInset;
            }
            groupHeight = containerHeightDp;
            LinearLayout container = new LinearLayout(ctx);
            container.setOrientation(VERTICAL);
            container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // The group color wins over the root style color. A color that fails to parse throws,
            // the catch returns null, and the caller falls back to a grid.
            if (StringUtils.isNotEmpty(groupBgColor)) {
                container.setBackgroundColor(Color.parseColor(groupBgColor));
            } else if (StringUtils.isNotEmpty(rootStyle.bgColor)) {
                container.setBackgroundColor(Color.parseColor(rootStyle.bgColor));
            }

            carousel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            container.addView(carousel);
            return container;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * The sink is bound to the widget's id and key. The lambda uses the captured step, not the
     * stepId it is passed, so click events always carry this cell's step.
     */
    public final AppStateManager.ActionCallback makeActionListener(Context ctx, StoriesWidgetModel widget, FlowStep step) {
        return new AppStateManager.ActionSink(widget.widgetId, widget.widgetKey,
                (stepId, action, effect, target, platform, requireDismiss, isDismissed) -> {
                    String deepLink = carryOutEffect(ctx, effect, target, platform);

                    // The click event goes out for every non-null effect, including ones that
                    // carryOutEffect leaves. END and REDIRECTANDEND mark it as dismissing, and only REWARD
                    // on Android carries the target as the deep link.
                    if (effect != null) {
                        EventSender.sendEvent(widget.widgetId, step.stepId, step, widget.widgetKey, "click", action, effect.equals("END") || effect.equals("REDIRECTANDEND"), deepLink, effect, target, widget.spec);
                    }
                });
    }

    /**
     * The offset is kept only when the grid is wider than its scroll view, otherwise 0. It is
     * called before re-rendering a fetch with several widgets.
     */
    public final void saveScrollPosition() {
        try {
            if (carousel != null) return; // Carousel path has no scroll position
            HorizontalScrollView hsv = findViewWithTag("PL_SwipeStripScrollView_" + elementId);
            if (hsv != null) {
                View container = hsv.getChildAt(0);
                if (container != null && container.getWidth() > hsv.getWidth()) {
                    scrollX = hsv.getScrollX();
                    return;
                }
            }
            scrollX = 0;
        } catch (Exception e) {
            DebugHelper.logException(e);
            scrollX = 0;
        }
    }

    public final void applyScrollPosition() {
        if (carousel != null) return; // Carousel path has no scroll position
        if (scrollX <= 0) return;

        final HorizontalScrollView hsv = findViewWithTag("PL_SwipeStripScrollView_" + elementId);
        if (hsv == null) {
            return;
        }

        // Posted so sizes exist after the new grid is laid out. The saved offset is clamped to [0,
        // content − viewport], for example 900 with content 1500 and viewport 1080 scrolls to 420,
        // and the clamped value is stored.
        hsv.post(() -> {
            try {
                View container = hsv.getChildAt(0);
                if (container != null) {
                    int max = Math.max(0, container.getWidth() - hsv.getWidth());
                    int target = Math.min(Math.max(scrollX, 0), max);
                    hsv.scrollTo(target, 0);
                    scrollX = target;
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Used when a fetch returns zero or one widget, so no scroll offset, carousel or group key
     * carries over.
     */
    public final void resetCarousel() {
        scrollX = 0;
        clearCarousel();
        groupKey = null;
    }


    public void setWidgetReloadCallback(WidgetReloadCallback widgetReloadCallback) {
        this.reloadCallback = widgetReloadCallback;
    }

    /**
     * Passed to the carousel so it can ask for a new size report. The content is re-measured at
     * its exact current width with unbounded height plus margins. A result with a zero dimension
     * is not reported.
     */
    public void reportDimensions() {
        if (listener != null && contentView != null) { // Remeasure and report view dimensions
            contentView.post(() -> {
                try {
                    MarginLayoutParams layoutParams = (MarginLayoutParams) contentView.getLayoutParams();
                    final int widthSpec = MeasureSpec.makeMeasureSpec(contentView.getWidth(), MeasureSpec.EXACTLY);
                    final int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                    contentView.measure(widthSpec, heightSpec);
                    final int width = contentView.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                    final int height = contentView.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                    final int widthDp = (int) DimenUtils.pxToDp(width);
                    final int heightDp = (int) DimenUtils.pxToDp(height);
                    if (widthDp > 0 && heightDp > 0) {
                        DebugHelper.log("Plotline Widget re-measure:" + widthDp + ", " + heightDp);
                        listener.onWidgetReady(widthDp, heightDp);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            });
        }
    }

    public void registerCallback() {
        try {
            // A weak reference, so the callback held by the SDK singleton does not keep a
            // discarded view alive.
            final WeakReference<PlotlineWidget> wref = new WeakReference<>(this);
            Plotline.getInstance().registerWidgetReadyCallback(() -> {
                final PlotlineWidget v = wref.get();
                if (v == null) return;

                // A detected change clears the group height cache before reloading, so the new
                // widgets' scales are used.
                v.checkForWidgetChange(didWidgetChange -> {
                    if (!didWidgetChange) return;
                    v.groupedHeight = 0;
                    v.refreshWidget();
                });
            });
        } catch (Exception err) {
            DebugHelper.logException(err);
        }
    }

    public void setPlotlineWidgetListener(PlotlineWidgetListener plotlineWidgetListener) {
        this.listener = plotlineWidgetListener;
    }

    /**
     * Instance initializers run before the constructor body, so this is non-null when registered.
     * This field is the only strong reference behind the cache's WeakReference, so the callback
     * lives as long as the widget.
     */
    public RefreshListener viewRefreshCallback = new RefreshListener() {
        @Override
        public void onRefresh() {
            renderView();
        }
    };

    public void setElementId(String elementId) {
        try {
            DebugHelper.log("setElementId called for " + elementId);
            this.elementId = elementId;
            this.setTag(elementId);

            // Changing the id triggers a full render with the preloaded-height treatment.
            renderView();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void reload() {
        // Without preloading, the current content stays on screen until the fetch returns, and
        // only then is replaced.
        renderView(false);
    }

    public void refreshWidget() {
        try {
            final WidgetReloadCallback callback = this.reloadCallback;
            if (callback != null) {
                callback.onReload();
            } else {
                reload();
            }
        } catch (Exception err) {
            DebugHelper.logException(err);
        }
    }

    public void clearShownState() {
        try {
            shownWidgetIds.clear();
            shownStepIds.clear();
            storyIds.clear();
            widgetKey = null;
            contentHash = null;
        } catch (Exception err) {
            DebugHelper.logException(err);
        }
    }

    /**
     * One refresh tick. If unchanged, the loop is re-armed with the same interval. If changed, the
     * widget reloads and re-arming is left to the new render: renderWidget when refresh is
     * enabled, or renderGroup and showEmptyWidget under the dynamic flag.
     */
    public void intervalFunction(int intervalMillis) {
        checkForWidgetChange(didWidgetChange -> {
            try {
                if (didWidgetChange) {
                    groupedHeight = 0;
                    refreshWidget();
                } else {
                    runRefreshLoop(intervalMillis);
                }
            } catch (Exception err) {
                DebugHelper.logException(err);
            }
        });
    }

    public void runRefreshLoop(final int intervalMillis) {
        if (handler == null) return;
        try {
            // Cancelling the previous runnable keeps at most one tick pending per widget.
            if (refreshRunnable != null) {
                handler.removeCallbacks(refreshRunnable);
            }

            refreshIntervalMillis = intervalMillis;
            refreshRunnable = () -> intervalFunction(intervalMillis);
            handler.postDelayed(refreshRunnable, intervalMillis);
        } catch (Exception err) {
            DebugHelper.logException(err);
        }
    }

    /**
     * Reserves the preloaded height for this element as a minimum height and, given a loader URL,
     * shows a looping Lottie loader at that height. It does nothing when shouldShowLoader is false
     * or no positive height is registered. Example: 180 dp becomes a minimum of 540 px at density
     * 3.
     */
    public void setPreloadedHeight(String loaderUrl) {
        Double preloadedHeight;
        try {
            if (!shouldShowLoader()) {
                return;
            }

            if (this.loaderView != null) {
                // An existing loader is replaced only by a different non-empty URL. Otherwise it
                // keeps playing and the method returns before touching the minimum height.
                if (loaderUrl != null && !loaderUrl.isEmpty() && !loaderUrl.equals(this.loaderUrl)) {
                    this.removeView(this.loaderView);
                    this.loaderView = null;
                } else {
                    DebugHelper.log("[Preloaded Height] Keeping running loader for " + elementId);
                    return;
                }
            }

            if (!Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                return;
            }

            preloadedHeight = Plotline.getInstance().getPreloadedHeights().get(elementId);

            if (preloadedHeight == null) {
                return;
            }

            if (!(preloadedHeight > 0)) {
                return;
            }

            DebugHelper.log("[Preloaded Height] Setting preloaded height " + preloadedHeight);
            this.setMinimumHeight((int) DimenUtils.dpToPx(preloadedHeight.floatValue()));
        } catch (Exception err) {
            DebugHelper.logException(err);
            return;
        }

        try {
            if (loaderUrl != null && !loaderUrl.isEmpty()) {
                DebugHelper.log("[Preloaded Height] Setting loader for " + elementId + " height " + preloadedHeight + " url " + loaderUrl);
                this.loaderUrl = loaderUrl;
                loaderView = new LottieAnimationView(getContext());
                // ensure loader plays in cycle
                loaderView.setRepeatCount(ValueAnimator.INFINITE);
                so.plotline.insights.Helpers.LottieCache.loadAnimation(getContext(), loaderView, loaderUrl);

                LinearLayout.LayoutParams loaderViewLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) DimenUtils.dpToPx(preloadedHeight.floatValue())
                );
                loaderViewLayoutParams.gravity = Gravity.CENTER;

                loaderView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                loaderView.setLayoutParams(loaderViewLayoutParams);
                loaderView.playAnimation();
                this.addView(loaderView);
            }
            // For Flutter hosts the size is reported so the host can reserve space. If the
            // early-report flag is on, it is reported at once using this view's width, or the
            // screen width before layout. The preloaded height is passed as-is, already in dp. The
            // loader's measured size follows after layout.
            if (loaderView != null && Plotline.getInstance().getFramework().equals("FLUTTER")) {
                if(Plotline.getInstance().getShouldReportPreloadHeightEarly() && listener != null){
                    final int width = (this.getWidth() > 0) ? this.getWidth() : this.getResources().getDisplayMetrics().widthPixels;
                    listener.onWidgetReady((int) DimenUtils.pxToDp(width), preloadedHeight.intValue());
                }

                loaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The field is read again here because resetPreloadedHeight may already
                        // have removed the loader before the first layout.
                        final LottieAnimationView v = loaderView;
                        if (v == null) return;

                        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        MarginLayoutParams layoutParams = (MarginLayoutParams) loaderView.getLayoutParams();
                        final int width = loaderView.getWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                        final int height = loaderView.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                        final int widthDp = (int) DimenUtils.pxToDp(width);
                        final int heightDp = (int) DimenUtils.pxToDp(height);
                        DebugHelper.log("Plotline Widget:" + widthDp + ", " + heightDp);

                        final PlotlineWidgetListener l = listener;
                        if (l != null) {
                            l.onWidgetReady(widthDp, heightDp);
                        }
                    }
                });
            }
        } catch (Exception err) {
            DebugHelper.logException(err);
        }
    }

    /**
     * Undoes setPreloadedHeight under the same shouldShowLoader gate. The minimum height is
     * cleared only when a positive preloaded height is registered, and any loader is removed.
     */
    public void resetPreloadedHeight() {
        try {
            if (!shouldShowLoader()) {
                return;
            }

            if (Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                Double preloadedHeight = Plotline.getInstance().getPreloadedHeights().get(elementId);
                if (preloadedHeight != null && preloadedHeight > 0) {
                    DebugHelper.log("[Preloaded Height] Resetting preloaded height " + preloadedHeight);
                    this.setMinimumHeight(0);
                }
            }

            if (loaderView != null) {
                this.removeView(loaderView);
                this.loaderView = null;
            }
        } catch (Exception err) {
            DebugHelper.logException(err);
        }
    }

    public void renderView() {
        renderView(true);
    }

    /**
     * Main render path: resolve the element id, check SDK readiness, optionally reserve the
     * preloaded height, handle test users, then fetch. The fetch result is dispatched by count to
     * the empty, single or group renderers. shouldPreloadHeight also decides whether old views are
     * cleared before the fetch or only when its result arrives.
     */
    public void renderView(Boolean shouldPreloadHeight) {
        try {
            bumpGeneration();
            Plotline.getInstance().setTotalRamInMB(getContext());
            DebugHelper.log("renderView called for " + elementId);
            if (elementId == null) {
                try {
                    // No id passed in (layout inflation or the bare constructor): the view's
                    // resource entry name is used. A view without an id throws NotFoundException,
                    // which is logged, and elementId stays null.
                    elementId = getResources().getResourceEntryName(getId());
                } catch (Resources.NotFoundException e) {
                    DebugHelper.logException(e);
                }
            }

            // Before the SDK is ready, the call either returns silently or, with the rearm flag
            // on, clears the view and shows the empty state. The empty state can start the dynamic
            // refresh loop, so the render is retried later.
            if (!Analytics.isReady() && !Plotline.getInstance().getInitialized()) {
                if (!Plotline.getInstance().getShouldRearmRefreshOnGatedRender()) return;
                bumpGeneration();
                if (carousel != null) carousel.release();
                this.removeAllViews();
                showEmptyWidget();
                return;
            }

            if (shouldPreloadHeight) {
                if (carousel != null) carousel.release();
                this.removeAllViews();
                // removeAllViews already detached the loader. Nulling the field makes
                // setPreloadedHeight build a new one instead of keeping the old one.
                loaderView = null;
                final String preloadedLoaderUrl =
                        (elementId != null) ? Plotline.getInstance().getPreloadedLoaderUrls().get(elementId) : null;
                final String loaderUrlFinal =
                        (preloadedLoaderUrl == null) ? "" : preloadedLoaderUrl;
                setPreloadedHeight(loaderUrlFinal);
            }

            if (elementId == null) {
                return;
            }

            if (Plotline.getInstance().getIsTestUser()) {
                // Test users get a fixed placeholder label with the element id, and no fetch. The
                // label's measured size is reported after layout.
                if (!shouldPreloadHeight) {
                    this.removeAllViews();
                }
                resetPreloadedHeight();
                final TextView label = new TextView(getContext());
                label.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                label.setPadding(
                        0,
                        (int) DimenUtils.dpToPx(20),
                        0,
                        (int) DimenUtils.dpToPx(20)
                );

                label.setText("Plotline Widget: " + elementId);
                label.setGravity(Gravity.CENTER);
                label.setBackgroundColor(Color.parseColor("#e8e6f7"));
                label.setTextColor(Color.parseColor("#6255ff"));
                this.addView(label);

                label.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Remove the listener to avoid repeated calls
                        label.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Get the dimensions of the view
                        MarginLayoutParams layoutParams = (MarginLayoutParams) label.getLayoutParams();
                        final int width = label.getWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                        final int height = label.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                        final int widthDp = (int) DimenUtils.pxToDp(width);
                        final int heightDp = (int) DimenUtils.pxToDp(height);
                        DebugHelper.log("Plotline Widget:" + widthDp + ", " + heightDp);
                        if (listener != null) {
                            listener.onWidgetReady(widthDp, heightDp);
                        }
                    }
                });

                return;
            }

            TaskExecutor.execute(new WidgetFetchTask(getContext(), elementId, storiesWidgets -> {
                final int widgetCount = storiesWidgets.size();
                if (widgetCount > 1) {
                    // Only multi-widget renders keep the grid scroll offset. Otherwise carousel
                    // state and scroll are reset.
                    saveScrollPosition();
                } else {
                    resetCarousel();
                }

                if (!shouldPreloadHeight) {
                    if (carousel != null) carousel.release();
                    this.removeAllViews();
                }

                // Bumped again inside the callback, so a Flutter reply issued between the request
                // and this fetch result is dropped too.
                bumpGeneration();
                clearShownState();

                if (Plotline.getInstance().getShouldRestartWidgetRefreshOnAttach()) {
                    // With restart-on-attach on, the stale interval is cleared. A reattach then
                    // restarts only a loop that this new render has armed.
                    refreshIntervalMillis = 0;
                }

                if (storiesWidgets.isEmpty()) {
                    showEmptyWidget();
                } else if (storiesWidgets.size() == 1) {
                    renderWidget(shouldPreloadHeight, storiesWidgets.get(0));
                } else {
                    renderGroup(storiesWidgets);
                }
            }));
        } catch (Exception err) {
            DebugHelper.logException(err);
        }
    }

    /**
     * Forwards a host-measured visibility fraction and obscured state to the tracker, only when
     * save gating is on. The flag is read off the main thread, and the tracker is used on it.
     */
    public void setExternalVisibility(final double visibleFraction, final boolean isObscured) {
        try {
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    if (!Plotline.getInstance().getShouldGateWidgetSaveOnVisibility()) return;

                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            if (visibilityTracker == null) {
                                visibilityTracker = createVisibilityTracker();
                            }
                            visibilityTracker.reportVisibility(visibleFraction, isObscured);
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    });
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Fetches again and tells cb whether the result differs from what is shown. An empty fetch
     * counts as a change. Groups compare step id sets, the group key and, when the flag is on and
     * both hashes exist, content hashes. Example: shown {s1, s2} and fetched {s2, s1} are equal
     * sets, so nothing changes.
     */
    public void checkForWidgetChange(final PlotlineWidgetChangeListener cb) {
        TaskExecutor.execute(new WidgetFetchTask(getContext(), elementId, storiesWidgets -> {
            if (storiesWidgets.isEmpty()) {
                // No widgets returned, so trigger a refresh
                if (cb != null) {
                    cb.didWidgetChange(true);
                }
            } else if (storiesWidgets.size() > 1) {
                Set<String> newKeys = new HashSet<>();
                for (StoriesWidgetModel next : storiesWidgets) {
                    if (next.step != null) {
                        newKeys.add(next.step.stepId);
                    }
                }
                if (cb != null) {
                    // Compare current widgets with incoming widgets to determine a change
                    final String newGroupKey = buildGroupKey();
                    final boolean groupKeyChanged = !TextUtils.equals(newGroupKey, groupKey);
                    final String newHash = buildContentHash(storiesWidgets);
                    final boolean flagOn = Plotline.getInstance().getShouldRefreshWidgetOnContentChange();
                    final boolean contentChanged = flagOn
                            && contentHash != null
                            && newHash != null
                            && !TextUtils.equals(contentHash, newHash);
                    cb.didWidgetChange(!shownStepIds.equals(newKeys) || groupKeyChanged || contentChanged);
                }
            } else {
                StoriesWidgetModel widget = storiesWidgets.get(0);
                if (widget == null || (widget.step == null && !widget.storiesData.hasRequiredData)) {
                    // Flipping from a loaded widget to an empty widget, so trigger a refresh
                    if (cb != null) {
                        cb.didWidgetChange(true);
                    }
                    return;
                }

                switch (widget.type) {
                    case "STORIES":
                        if(Plotline.getInstance().getShouldUseLegacyMaterial())
                            return;
                        Set<String> newIdentifiers = Analytics.parseStoryIds(widget.storiesData.stories);
                        if (!storyIds.equals(newIdentifiers) && cb != null) {
                            cb.didWidgetChange(true);
                        } else if (cb != null) {
                            cb.didWidgetChange(false);
                        }
                        break;
                    case "DEFAULT":
                        if (cb != null) {
                            // Compare current widget with incoming widget to determine a change
                            final boolean widgetIdTracked = shownWidgetIds.equals(Collections.singletonList(widget.widgetId));
                            final boolean stepIdTracked = widget.step == null || shownStepIds.equals(Collections.singleton(widget.step.stepId));
                            final boolean flagOn = Plotline.getInstance().getShouldRefreshWidgetOnContentChange();
                            final boolean contentChanged = flagOn
                                    && contentHash != null
                                    && widget.contentHash != null
                                    && !TextUtils.equals(contentHash, widget.contentHash);

                            if (widgetIdTracked && stepIdTracked && !contentChanged) {
                                cb.didWidgetChange(false);
                            } else {
                                cb.didWidgetChange(true);
                            }
                        }
                        break;
                    default:
                        break;

                }
            }
        }));
    }

    public boolean getShouldKeepAlive(){
        return keepAlive;
    }

    public void renderNatively() {
        DebugHelper.log("PlotlineFlutterRender: Flutter declined " + elementId + ", rendering natively");
        // Recording the step id makes the reload below route this step to native rendering. The
        // generation bump drops any spec still pending.
        declinedStepId = currentStep != null ? currentStep.stepId : null;
        bumpGeneration();
        currentStep = null;
        reload();
    }

    public void handleFlutterAction(String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismiss) {
        try {
            FlowStep step = currentStep;
            if (step == null) {
                DebugHelper.log("PlotlineFlutterRender: tap on " + elementId + " ignored, no step is being shown");
                return;
            }
            // Flutter taps go through the same action handling and click events as native steps.
            makeWidgetActionListener(step).handle(step.stepId, action, effect, target, platform, requireDismiss, isDismiss);
        } catch (Exception err) { DebugHelper.logException(err); }
    }

    public void handleFlutterVideoWatched(String percentage, long durationMs) {
        try {
            FlowStep step = currentStep;
            DebugHelper.log("PlotlineFlutterRender: videoWatched " + percentage + "% of " + durationMs
                    + "ms on " + elementId + " (min " + Plotline.getInstance().getMinVideoAnalyticsDuration()
                    + "s, step " + (step == null ? "none" : step.stepId) + ")");
            if (step == null || percentage == null || percentage.isEmpty()) return;
            // The minimum is in seconds and the duration in ms. Example: a minimum of 3 s needs at
            // least 3000 ms, so 2500 ms is ignored.
            if (durationMs < Plotline.getInstance().getMinVideoAnalyticsDuration() * 1000L) return;
            String widgetId = !shownWidgetIds.isEmpty() ? shownWidgetIds.get(0) : "";
            if (widgetId.isEmpty() || step.stepId == null || step.stepId.isEmpty()) return;
            EventSender.sendEvent(widgetId, step.stepId, step, widgetKey, "videoWatched", percentage, false, null, null, null);
        } catch (Exception err) { DebugHelper.logException(err); }
    }

    public AppStateManager.ActionCallback makeWidgetActionListener(FlowStep step) {
        String widgetId = !shownWidgetIds.isEmpty() ? shownWidgetIds.get(0) : "";

        return new AppStateManager.ActionSink(widgetId, widgetKey,
                (stepId, action, effect, target, platform, requireDismiss, isDismissed) -> {
                    String deepLink = carryOutEffect(getContext(), effect, target, platform);

                    if (effect != null) {
                        // The widget id is read again at click time, and widgetKey and widgetSpec
                        // come from the fields then, so the event matches the widget shown when
                        // tapped.
                        String currentWidgetId = !shownWidgetIds.isEmpty() ? shownWidgetIds.get(0) : "";
                        EventSender.sendEvent(currentWidgetId, step.stepId, step, widgetKey, "click", action, effect.equals("END") || effect.equals("REDIRECTANDEND"), deepLink, effect, target, widgetSpec);
                    }
                });
    }

    /**
     * Carries out a step action's effect (a null or unknown effect does nothing) and returns
     * the deep link it carries (REWARD's Android target), else null.
     */
    public static String carryOutEffect(Context context, String effect, String target, String platform) {
        String deepLink = null;

        if (effect != null) {
            switch (effect) {
                // CALLBACK and REDIRECT run only for ANDROID. The callback's JSON object is
                // flattened into a string map and passed to the redirect listener, if one is
                // registered.
                case "CALLBACK": {
                    if (target == null) break;
                    if (!"ANDROID".equals(platform)) break;

                    try {
                        JSONObject data = new JSONObject(target);

                        if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                            Map<String, String> params = new HashMap<>();
                            Iterator<String> it = data.keys();

                            while (it.hasNext()) {
                                String key = it.next();
                                params.put(key, data.getString(key));
                            }

                            Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(params);
                        }
                    } catch (Exception err) {
                        DebugHelper.logException(err);
                    }

                    break;
                }

                case "COPY_TEXT": {
                    if (target == null) break;

                    try {
                        // Both keys are read with getString. Without copyText nothing is copied.
                        // Without copyToast the text is copied but no toast appears, and the error
                        // is logged.
                        JSONObject data = new JSONObject(target);

                        Activity activity = Track.getActivityFromContext(context);
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Plotline", data.getString("copyText"));

                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(activity, data.getString("copyToast"), Toast.LENGTH_LONG).show();
                    } catch (Exception err) {
                        DebugHelper.logException(err);
                    }

                    break;
                }

                case "REDIRECT": {
                    if (target == null) break;
                    if ("ANDROID".equals(platform)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(target));

                            Activity activity = Track.getActivityFromContext(context);
                            activity.startActivity(intent);
                        } catch (Exception err) {
                            DebugHelper.logException(err);
                        }
                    }

                    break;
                }

                // A non-null target is required, but its value isn't used.
                case "REDIRECT_TO_SETTINGS": {
                    if (target == null) break;

                    try {
                        PlotlinePush.redirectToSettings(Track.getActivityFromContext(context));
                    } catch (Exception err) {
                        DebugHelper.logException(err);
                    }

                    break;
                }

                case "REQUEST_PUSH_PERMISSION": {
                    if (target == null) break;

                    try {
                        PlotlinePush.requestPushPermission(Track.getActivityFromContext(context));
                    } catch (Exception err) {
                        DebugHelper.logException(err);
                    }

                    break;
                }

                case "IDENTIFY_USER": {
                    if (target == null) break;

                    try {
                        JSONObject args = new JSONObject(target);
                        Plotline.identify(args);
                    } catch (Exception err) {
                        DebugHelper.logException(err);
                    }

                    break;
                }

                case "REWARD": {
                    if (target == null) break;
                    if (!"ANDROID".equals(platform)) break;

                    deepLink = target;
                    break;
                }

                case "TRACK_EVENT": {
                    if (target == null) break;

                    // eventName is required. properties is optional, and an empty object is
                    // tracked without it. Every failure in this switch is logged and swallowed, so
                    // callers still send their click event.
                    try {
                        JSONObject data = new JSONObject(target);
                        String eventName = data.getString("eventName");
                        JSONObject eventData = new JSONObject();

                        if (data.has("properties")) {
                            eventData = data.getJSONObject("properties");
                        }

                        Plotline.track(eventName, eventData);
                    } catch (Exception err) {
                        DebugHelper.logException(err);
                    }

                    break;
                }
            }
        }
        return deepLink;
    }

    // Renders the step natively on the main thread.
    public void loadView(FlowStep step, double preloadedHeight) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // With the defer flag on, the preload reset happens here, just before native
                // content replaces the loader.
                if (Plotline.getInstance().getShouldDeferPreloadHeightReset()) {
                    resetPreloadedHeight();
                }
                contentView = StepViewFactory.createFlowView(getContext(), step, makeWidgetActionListener(step));
                if (contentView == null) {
                    if (listener != null) listener.onWidgetReady(0, 0);
                    return;
                }
                this.removeAllViews();
                // As in renderWidgetStep, content shows only when the step belongs to this
                // element. Otherwise shown state is cleared and (0, 0) is reported.
                if (step != null && step.elementId != null && elementId != null && step.elementId.equals(elementId)) {
                    boolean ran = animateHeightIn(contentView, preloadedHeight);
                    if (!ran) {
                        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        int w = contentView.getWidth();
                                        int h = contentView.getHeight();
                                        DebugHelper.log("Transition Height: " + w + ", " + h);
                                        if (listener != null)
                                            listener.onWidgetReady((int) DimenUtils.pxToDp(w), (int) DimenUtils.pxToDp(h));
                                    }
                                });
                    }
                } else {
                    clearShownState();
                    if (listener != null) listener.onWidgetReady(0, 0);
                }
            } catch (Exception err) {
                DebugHelper.logException(err);
            }
        });
    }

    // Builds the grouped carousel or grid for steps whose resources are already loaded.
    public void loadGroupedView(List<FlowStep> steps, List<StoriesWidgetModel> storiesWidgets) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (Plotline.getInstance().getShouldDeferPreloadHeightReset()) {
                    resetPreloadedHeight();
                }
                // The first step's layout styles serve as the root style for the whole group.
                contentView = buildCarouselOrGrid(getContext(), steps.get(0).layout.styles, steps, storiesWidgets);
                if (contentView == null) {
                    if (listener != null) listener.onWidgetReady(0, 0);
                    return;
                }
                this.removeAllViews();
                // The carousel's own height is used when one was built, otherwise the grid's
                // cached group height.
                double targetHeight = groupHeight > 0 ? groupHeight : groupedHeight;
                boolean ran = animateHeightIn(contentView, targetHeight);
                if (!ran) {
                    // Scroll is restored only without an animation, since an animation adds the
                    // content later.
                    applyScrollPosition();
                    contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    int w = contentView.getWidth();
                                    int h = contentView.getHeight();
                                    DebugHelper.log("Transition Height: " + w + ", " + h);
                                    if (listener != null)
                                        listener.onWidgetReady((int) DimenUtils.pxToDp(w), (int) DimenUtils.pxToDp(h));
                                }
                            });
                }
            } catch (Exception err) {
                DebugHelper.logException(err);
                // A failure reports nothing to show and clears shown state, so the next change
                // check triggers a reload.
                if (listener != null) listener.onWidgetReady(0, 0);
                restoreScrollFor(this);
                clearShownState();
                resetPreloadedHeight();
            }
        });
    }

    /**
     * Static pass-throughs to instance members and state. The anonymous listener classes above
     * call several of them with PlotlineWidget.this. setCurrentStepFor returns the step it
     * assigns.
     */
    public static FlowStep setCurrentStepFor(PlotlineWidget w, FlowStep s) { return w.currentStep = s; }
    public static AtomicInteger getGenerationFor(PlotlineWidget w) { return w.renderGeneration; }
    public static void restoreScrollFor(PlotlineWidget w) { w.applyScrollPosition(); }
    public static HashSet<String> getSentKeys() { return sentKeys; }
    public static void runSaveActionFor(PlotlineWidget w, String key, Runnable r) { w.runSaveAction(key, r); }
    public static void trackStoryGroupFor(PlotlineWidget w) { w.trackStoryGroupShown(); }
    public static void renderFlutterStepFor(PlotlineWidget w, StoriesWidgetModel widget, FlowStep step) { w.renderFlutterStep(widget, step); }
    public static void renderWidgetStepFor(PlotlineWidget w, StoriesWidgetModel widget, FlowStep step) { w.renderWidgetStep(widget, step); }
    public static void renderSingleWidgetFor(PlotlineWidget w, StoriesWidgetModel widget) { w.renderSingleWidget(widget); }
    public static WidgetConfig getConfigFor(PlotlineWidget w) { return w.widgetConfig; }
    public static void trackWidgetGroupFor(PlotlineWidget w) { w.trackWidgetGroupShown(); }
}
