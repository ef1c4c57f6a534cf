/*
 * Holds the library's process-wide state in a lazily created singleton, plus static switches that
 * the host can set before or after init. init records the context, endpoint and user, registers
 * one lifecycle callback object and queues SdkInitTask; track forwards to Track, and identify
 * queues an upload task. Events and attributes that arrive before the config is applied are
 * buffered in preInitEvents and preInitAttributes until they are cleared. Stored widgets arrive
 * through setWidgetsData, which passes a non-empty list once to a waiting listener on the main
 * thread. A few switches are persisted through PrefsStore so they are there at the next start.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.room.Room;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import so.plotline.insights.Database.AttributesUploadTask;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.IdentityManager;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Listeners.PlotlineRedirectListener;
import so.plotline.insights.Listeners.PlotlineRedirectUrlListener;
import so.plotline.insights.Listeners.WidgetsDataListener;
import so.plotline.insights.Models.DeviceInfo;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Models.GroupableWidget;
import so.plotline.insights.Models.JourneyStore;
import so.plotline.insights.Models.StoryStore;
import so.plotline.insights.Models.SurveyStore;
import so.plotline.insights.Tasks.DecisionScheduler;
import so.plotline.insights.Tasks.EventTaskQueue;
import so.plotline.insights.Tasks.SdkInitTask;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * The library's entry point: the host calls {@link #init}, then {@link #track}, {@link #identify}
 * and {@link #trackPage}. The singleton holds the config that the backend sent and the state that
 * every part of the library reads.
 */
public class Plotline {
    /**
     * Volatile, so a thread that sees a non-null reference also sees a fully built object; the
     * double-checked locking in getInstance depends on it.
     */
    private static volatile Plotline instance;

    /**
     * The first null check skips the lock once the singleton exists; the second check, inside the
     * lock, stops two threads that both saw null from each building one.
     */
    public static Plotline getInstance() {
        if (instance == null) {
            synchronized (Plotline.class) {
                if (instance == null) instance = new Plotline();
            }
        }
        return instance;
    }

    /**
     * Starts the library: remembers the backend endpoint (a setting; nothing is built in), registers
     * the lifecycle callbacks on the Application and runs the init task, which fetches the config.
     */
    public static void init(Context context, String apiKey, String userId, String endpoint) {
        // Calling init again reuses the same singleton and overwrites context, endpoint and userId
        // with the new values.
        Plotline plotline = getInstance();
        // Only the application context is kept, so this long-lived object holds no Activity, and
        // the Application callbacks below can be registered.
        plotline.context = context.getApplicationContext();
        // Set before the init task is queued, because RetrofitProvider reads the endpoint when it
        // builds the client for the config request.
        plotline.endpoint = endpoint;
        plotline.userId = userId;
        // Registers lifecycle callbacks once, however often init runs. If the context is not an
        // Application, none are registered, activityCallback stays null and getResumedActivity
        // returns null.
        if (plotline.activityCallback == null && plotline.context instanceof Application) {
            plotline.activityCallback = new ActivityCallback();
            ((Application) plotline.context).registerActivityLifecycleCallbacks(plotline.activityCallback);
            // The same object also receives component callbacks, such as configuration changes and
            // low-memory calls.
            plotline.context.registerComponentCallbacks(plotline.activityCallback);
        }
        // apiKey is not stored here; it goes to SdkInitTask. init returns once the task is queued,
        // before any config has arrived.
        TaskExecutor.execute(new SdkInitTask(context, apiKey, userId));
    }

    public static void track(String eventName) {
        // Passes null properties on as null; no empty object is made.
        track(eventName, null);
    }

    /** Events tracked before the config is applied wait in a queue that the init task replays. */
    public static void track(String eventName, JSONObject properties) {
        Track.trackEvent(eventName, properties);
    }

    public static void identify(JSONObject attributes) {
        // Each call queues its own upload task, so two identify calls become two tasks, not one
        // merged set.
        TaskExecutor.execute(new AttributesUploadTask(attributes));
    }

    /** Pages are keyed with the "a:" prefix that activity events carry. */
    public static void trackPage(String pageName) {
        // A null name is dropped: there is no page change and no event.
        if (pageName == null) return;
        // Adds the prefix only when it is missing, so "Home" becomes "a:Home" and "a:Home" stays
        // as it is instead of becoming "a:a:Home".
        String page = pageName.startsWith("a:") ? pageName : "a:" + pageName;
        // currentPage holds the prefixed name and is set before the event goes to track.
        getInstance().currentPage = page;
        track(page);
    }

    public static boolean isPlotlineVisible() {
        // Reads the studyShown flag that setStudyShown maintains.
        return getInstance().getStudyShown();
    }

    public static void setDebug(boolean enabled) {
        // Changes only the instance flag, which also sits among the config values that init may
        // set again.
        getInstance().shouldEnableDebug = enabled;
    }

    public static void setFramework(String framework) {
        // Replaces the default "NATIVE".
        getInstance().framework = framework;
    }

    public static void addInitCallback(InitCallback callback) {
        // initCallbacks is copy-on-write, so adding here while another thread iterates the list
        // neither throws nor disturbs that iteration.
        getInstance().initCallbacks.add(callback);
    }

    // ---- host and config switches read through static setters ----
    public static volatile boolean shouldDisablePlotline = false;
    /**
     * setColor replaces this object wholesale and stores the host's object itself, so later edits
     * the host makes to it show up here.
     */
    public static JSONObject productColors = new JSONObject();
    public static boolean shouldDetectOverlappingFragments = false;
    public static boolean shouldDetectOccludedViews = true;
    public static boolean shouldDetectComposeOverlays = true;
    public static boolean shouldExcludeFrameworkViewsFromOcclusion = false;
    /**
     * As with productColors, the setter stores the host's list reference as given.
     */
    public static List<String> occlusionExemptViewPatterns = new ArrayList<>();
    /**
     * Also persisted by setShouldScaleFontSize, so the value is stored for the next start.
     */
    public static boolean shouldScaleFontSize = false;

    /**
     * Boolean.TRUE.equals turns both null and false into false without unboxing a null Boolean.
     */
    public static void setShouldDisablePlotline(Boolean disable) { shouldDisablePlotline = Boolean.TRUE.equals(disable); }
    public static void setColor(JSONObject colors) { productColors = colors; }
    public static void setShouldDetectOverlappingFragments(boolean value) { shouldDetectOverlappingFragments = value; }
    public static void setShouldDetectOccludedViews(boolean value) { shouldDetectOccludedViews = value; }
    public static void setShouldDetectComposeOverlays(boolean value) { shouldDetectComposeOverlays = value; }
    public static void setShouldExcludeFrameworkViewsFromOcclusion(boolean value) { shouldExcludeFrameworkViewsFromOcclusion = value; }
    public static void setOcclusionExemptViewPatterns(ArrayList<String> patterns) { occlusionExemptViewPatterns = patterns; }

    /** Persisted, so that the next start reads it before any config arrives. */
    public static void setShouldScaleFontSize(Context context, boolean value) {
        // The static field changes first, then the value is written as the string "true" or
        // "false" under the key shouldScaleFontSize.
        shouldScaleFontSize = value;
        PrefsStore.putString(context, "shouldScaleFontSize", String.valueOf(value));
    }

    /**
     * An instance view of the static switch, for callers that hold the singleton.
     */
    public boolean getShouldDisablePlotline() { return shouldDisablePlotline; }

    // ---- state ----
    public Context context;
    /**
     * endpoint and userId come from init and apiKey from setApiKey; each stays null until its
     * setter runs.
     */
    public String apiKey, endpoint, userId;
    public String framework = "NATIVE";
    public String currentPage = "";
    /**
     * Captured when the singleton is built, in Locale.toString form such as en_US; a later change
     * of the device locale is not picked up here.
     */
    public String sLocale = java.util.Locale.getDefault().toString();
    /**
     * Volatile, so a flag set on the init thread is seen by other threads; it is boxed but never
     * null, since both its initializer and setInitialized supply a value.
     */
    public volatile Boolean initialized = false;
    /**
     * Volatile for the same reason; isPlotlineVisible reads it from the host's thread.
     */
    public volatile boolean studyShown = false;
    public ActivityCallback activityCallback;
    public UserDatabase db;
    /** The running search for a flow's target element on the page, cancelled when the page goes. */
    public AsyncTask<?, ?, ?> elementSearchTask;
    /**
     * setDefaultAttributes writes into this object instead of replacing it; ApiClient.fetchConfig
     * reads the app version from it.
     */
    public DeviceInfo defaultAttributes = new DeviceInfo();
    public FeatureFlagStore featureFlagStore;
    /**
     * The final stores here and below (flowStore, journeyStore, eventStoryStore) exist from
     * construction, so their getters never return null, unlike featureFlagStore,
     * eventsBatchUploader and decisionScheduler, which stay null until set.
     */
    public final SurveyStore studyStore = new SurveyStore();
    public EventTaskQueue eventsBatchUploader;
    public DecisionScheduler decisionScheduler;
    /**
     * Copy-on-write lists are cheap to iterate while init, track or another thread appends to
     * them.
     */
    public final List<InitCallback> initCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Each entry pairs an event name with its properties, in arrival order, ready to be replayed.
     */
    public final List<Pair<String, JSONObject>> preInitEvents = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the instance lock through its synchronized accessors.
     */
    public JSONObject preInitAttributes = new JSONObject();
    /**
     * EventSender.registerEvent and ApiClient.registerAttributes append to these lists; setEvents
     * and setAttributes replace them wholesale.
     */
    public List<String> events = new ArrayList<>();
    public List<String> attributes = new ArrayList<>();
    public HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
    public JSONObject pageCaptureUsers = new JSONObject();
    /**
     * hasExceededFlowsLimit compares this count with sessionLimit.
     */
    public int sessionCount = 0;
    public int sessionLimit = 0;
    /**
     * Stays 0 until setTotalRamInMB succeeds.
     */
    public long totalRamInMB = 0;
    /**
     * Concurrent maps reject null keys and values, so a put with either throws
     * NullPointerException.
     */
    public final Map<String, Double> groupedWidgetScaleFactors = new ConcurrentHashMap<>();
    public final Map<String, Double> preloadedHeights = new ConcurrentHashMap<>();
    /**
     * Keyed by client element id; StoriesWidgetModel looks up its loader URL here and falls back
     * to an empty string.
     */
    public final Map<String, String> preloadedLoaderUrls = new ConcurrentHashMap<>();
    public final Map<String, Boolean> shouldAnimateMap = new ConcurrentHashMap<>();

    public Context getContext() { return context; }
    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public String getEndpoint() { return endpoint; }
    public String getUserId() { return userId; }
    public String getFramework() { return framework; }
    public String getCurrentPage() { return currentPage; }
    public String getsLocale() { return sLocale; }
    public Boolean getInitialized() { return initialized; }
    public ActivityCallback getActivityCallback() { return activityCallback; }

    /**
     * Null until init has registered the lifecycle callback, and also when the context was not an
     * Application.
     */
    public Activity getResumedActivity() {
        return activityCallback == null ? null : activityCallback.getCurrentActivity();
    }
    public void setInitialized(boolean initialized) { this.initialized = initialized; }
    public boolean getStudyShown() { return studyShown; }
    public void setStudyShown(boolean studyShown) { this.studyShown = studyShown; }
    /**
     * Synchronized with a null check, so concurrent callers build only one Room database; later
     * calls keep the first one, even with another context.
     */
    public synchronized void initializeDb(Context context) {
        if (db == null) {
            // fallbackToDestructiveMigration makes Room drop and recreate the tables when the
            // schema version changes without a migration, so cached rows are lost instead of the
            // open failing.
            db = Room.databaseBuilder(context.getApplicationContext(), UserDatabase.class, "plotline_db")
                    .fallbackToDestructiveMigration().build();
        }
    }

    public UserDatabase getDb() { return db; }

    public AsyncTask<?, ?, ?> getElementSearchTask() { return elementSearchTask; }

    public final IdentityManager identityManager = new IdentityManager();

    public IdentityManager getIdentityManager() { return identityManager; }

    public DeviceInfo getDefaultAttributes() { return defaultAttributes; }

    /**
     * Writes five device fields into the shared DeviceInfo object.
     */
    public void setDefaultAttributes(String appVersion, String osVersion, String appVersionCode, String deviceModel, String deviceManufacturer) {
        defaultAttributes.setAppVersion(appVersion);
        defaultAttributes.setAndroidVersion(osVersion);
        defaultAttributes.setAppVersionCode(appVersionCode);
        defaultAttributes.setDeviceModel(deviceModel);
        defaultAttributes.setDeviceManufacturer(deviceManufacturer);
    }

    public FeatureFlagStore getFeatureFlagStore() { return featureFlagStore; }
    public void setFeatureFlagStore(FeatureFlagStore store) { featureFlagStore = store; }
    public SurveyStore getStudyStore() { return studyStore; }
    public final FlowStore flowStore = new FlowStore();
    public FlowStore getFlowStore() { return flowStore; }
    public final JourneyStore journeyStore = new JourneyStore();
    public JourneyStore getJourneyStore() { return journeyStore; }
    public final StoryStore eventStoryStore = new StoryStore();
    public StoryStore getEventStoryStore() { return eventStoryStore; }
    public EventTaskQueue getEventsBatchUploader() { return eventsBatchUploader; }
    public void setEventsBatchUploader(EventTaskQueue uploader) { eventsBatchUploader = uploader; }
    public DecisionScheduler getDecisionScheduler() { return decisionScheduler; }
    public void setDecisionScheduler(DecisionScheduler scheduler) { decisionScheduler = scheduler; }

    /**
     * Returns the live list, not a copy; clearCallBacks empties it.
     */
    public Iterable<InitCallback> getInitCallbacks() { return initCallbacks; }
    public void clearCallBacks() { initCallbacks.clear(); }

    /**
     * Stores events with their properties as given; clearPreInitEvents empties the list once they
     * have been handled.
     */
    public void addPreInitEvent(String eventName, JSONObject properties) { preInitEvents.add(new Pair<>(eventName, properties)); }
    public Iterable<Pair<String, JSONObject>> getPreInitEvents() { return preInitEvents; }
    public void clearPreInitEvents() { preInitEvents.clear(); }

    /** Attributes identified before init are merged into one object; a later value wins. */
    public synchronized void addPreInitAttributes(JSONObject attributes) {
        if (attributes == null) return;
        try {
            // Example: merging {a:1} and then {a:2,b:3} leaves {a:2,b:3}. If a put fails, the keys
            // copied before it stay merged.
            Iterator<String> keys = attributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                preInitAttributes.put(key, attributes.get(key));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Returns the live object under the lock, but the caller's later reads of it happen outside
     * the lock.
     */
    public synchronized JSONObject getPreInitAttributes() { return preInitAttributes; }
    /**
     * Swaps in a new empty object instead of removing keys, so a caller still holding the old
     * object keeps its contents.
     */
    public synchronized void clearPreInitAttributes() { preInitAttributes = new JSONObject(); }

    public List<String> getEvents() { return events; }
    public void setEvents(List<String> events) { this.events = events; }
    public List<String> getAttributes() { return attributes; }
    public void setAttributes(List<String> attributes) { this.attributes = attributes; }
    public HashMap<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() { return compositeCodeEventsMap; }
    public void setCompositeCodeEventsMap(HashMap<String, ArrayList<JSONObject>> map) { compositeCodeEventsMap = map; }
    public JSONObject getPageCaptureUsers() { return pageCaptureUsers; }
    public void setPageCaptureUsers(JSONObject users) { pageCaptureUsers = users; }

    /**
     * Counts sessions toward sessionLimit; resetSessionCount sets the count back to 0.
     */
    public void incrementSessionCount() { sessionCount++; }
    public void resetSessionCount() { sessionCount = 0; }
    /**
     * Example with a limit of 3: counts 0 to 2 are under the limit and 3 or more exceed it; with a
     * limit of 0, hasExceededFlowsLimit is always false.
     */
    public void setSessionLimit(int limit) { sessionLimit = limit; }
    /** A limit of 0 or less means no limit. */
    public boolean hasExceededFlowsLimit() { return sessionLimit > 0 && sessionCount >= sessionLimit; }

    // ---- widgets ----
    public volatile List<WidgetData> widgetsData = new ArrayList<>();
    /**
     * Copy-on-write, so notifyWidgetsReady can iterate while new callbacks are registered.
     */
    public final List<Runnable> widgetReadyCallbacks = new CopyOnWriteArrayList<>();

    public List<WidgetData> getWidgetsData() { return widgetsData; }
    public void setWidgetsData(List<WidgetData> data) {
        // Assigned before the listener is taken, so a listener that calls getWidgetsData sees the
        // new list.
        widgetsData = data;
        WidgetsDataListener listener;
        // This block and setWidgetsDataListener share the instance lock, so reading and clearing
        // the listener is one step, and a listener fires at most once even when two lists arrive
        // together.
        synchronized (this) {
            // A null or empty list leaves the listener waiting for a later, non-empty list.
            listener = data == null || data.isEmpty() ? null : widgetsDataListener;
            if (listener != null) widgetsDataListener = null;
        }
        if (listener != null) {
            // Posted to the main thread outside the lock, so the listener's code cannot block the
            // other synchronized methods.
            new Handler(Looper.getMainLooper()).post(() -> listener.onWidgetsData(data));
        }
    }

    /** Waits for the next stored widgets (a story opened before they arrived); replaces any earlier one. */
    public WidgetsDataListener widgetsDataListener;

    /**
     * Uses the same lock as the hand-off in setWidgetsData.
     */
    public synchronized void setWidgetsDataListener(WidgetsDataListener listener) { widgetsDataListener = listener; }

    /** Told on the main thread whenever the stored widgets change. */
    public void registerWidgetReadyCallback(Runnable callback) { widgetReadyCallbacks.add(callback); }

    /**
     * Runs the callbacks in registration order on the calling thread; an exception from one is
     * logged and the rest still run.
     */
    public void notifyWidgetsReady() {
        for (Runnable callback : widgetReadyCallbacks) {
            try {
                callback.run();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    // ---- host listeners for story and widget actions ----
    public PlotlineRedirectListener plotlineRedirectListener;
    public PlotlineRedirectUrlListener plotlineRedirectUrlListener;

    /**
     * Null until the host sets them; the getters return whatever the host stored.
     */
    public PlotlineRedirectListener getPlotlineRedirectListener() { return plotlineRedirectListener; }
    public void setPlotlineRedirectListener(PlotlineRedirectListener listener) { plotlineRedirectListener = listener; }
    public PlotlineRedirectUrlListener getPlotlineRedirectUrlListener() { return plotlineRedirectUrlListener; }
    public void setPlotlineRedirectUrlListener(PlotlineRedirectUrlListener listener) { plotlineRedirectUrlListener = listener; }

    public Map<String, Double> getGroupedWidgetScaleFactors() { return groupedWidgetScaleFactors; }
    /** Carousel settings of the elements whose widgets show as one group; no config key fills it yet. */
    public final Map<String, GroupableWidget> groupableWidgets = new ConcurrentHashMap<>();
    public Map<String, GroupableWidget> getGroupableWidgets() { return groupableWidgets; }
    public Map<String, Double> getPreloadedHeights() { return preloadedHeights; }
    public Map<String, String> getPreloadedLoaderUrls() { return preloadedLoaderUrls; }
    public Map<String, Boolean> getShouldAnimateMap() { return shouldAnimateMap; }

    /**
     * Reads the device's total memory through ActivityManager.
     */
    public void setTotalRamInMB(Context context) {
        try {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
            // Converts bytes to megabytes by integer division: 4294967296 bytes give 4096. On
            // failure the exception is logged and the previous value, 0 at first, stays.
            totalRamInMB = info.totalMem / (1024 * 1024);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // ---- config values (set by SdkInitTask.applyConfig and Analytics.applyInitConfig) ----
    public boolean shouldEnableDebug = false;
    public boolean shouldRegisterAttributesEvents = true;
    public boolean shouldEnableFlows = true;
    public boolean flutterSelectiveVisibility = true;
    /**
     * scrollIntervalMillis has no initializer, so it is 0 until setScrollIntervalMillis runs.
     */
    public long searchIntervalMillis = 1000, scrollIntervalMillis;
    /**
     * 0 until a config value is set.
     */
    public int studyLandscapeWidth;
    public int eventTimestampsLimit = 50;
    /**
     * "NONE" until config sets a metric events type.
     */
    public String metricEventsType = "NONE";
    public List<String> storedEvents = new ArrayList<>();
    public List<String> storedAttributes = new ArrayList<>();
    public List<String> metricEvents = new ArrayList<>();
    /**
     * Kept as a set, filled through setRealtimeAttributes, so a membership check does not scan a
     * list.
     */
    public Set<String> realtimeAttributes = new HashSet<>();
    public List<String> enabledAnalyticsCodes = new ArrayList<>();
    public int minVideoAnalyticsDuration = 0;
    public boolean shouldSyncPushPermission = true;
    public boolean shouldRefreshDynamicWidgets = true;
    public boolean shouldRearmRefreshOnGatedRender = true;
    public boolean shouldRestartWidgetRefreshOnAttach = true;
    public boolean shouldDeferPreloadHeightReset = true;
    public boolean shouldCacheKmpWidgets = true;
    public boolean shouldPreserveWidgetHeightOnRebuild = false;
    public boolean shouldSetVisibleOnSameDimensions = true;
    public boolean shouldAllowFlutterRendering = false;
    public boolean shouldReportWidgetDimensionsOnImageLoad = true;
    public boolean shouldGateWidgetSaveOnVisibility = false;
    /**
     * 0.5 and 500 ms until config replaces them.
     */
    public double widgetVisibilityThreshold = 0.5;
    public long widgetVisibilityDurationMs = 500;
    public int dynamicWidgetRefreshIntervalInMilliseconds = 1000;
    public long widgetPollIntervalMs = 0;
    public boolean shouldRefreshWidgetOnContentChange = false;
    public boolean shouldAllowConcurrentTriggers = false;
    public boolean shouldUseTempFileForDownloads = true;
    public boolean shouldDownloadResourcesConcurrently = true;
    public boolean shouldPinStoryDialogStory = true;
    public boolean shouldSendStudyCompletedAfterDismiss = true;
    public boolean shouldRegisterActivityEvents = true;
    public boolean shouldDisableReflectionForLegacyCheck = false;
    public boolean shouldCheckAccessibilityNodeInfo = true;
    public boolean shouldDisableFragmentExclusion = false;
    public boolean shouldCaptureTopMostWindow = true;
    public boolean shouldCaptureDialogWindow = true;
    public boolean shouldRenderInDialogWindow = true;
    public boolean shouldEnableDebugEvents = false;
    public boolean shouldEnableImageFail = true;
    public boolean shouldEnableSmoothBackdropTransition = true;
    public boolean shouldSendStepTypeInEvents = true;
    public boolean shouldReevaluateUserFilterOnShow = false;
    public boolean shouldDisableBackPressedListener = false;
    public boolean shouldPassthroughBackClicked = false;
    public boolean shouldDisableEventStories = false;
    public boolean shouldDisableTriggerLoaderEarlyDismiss = false;
    public boolean shouldDisableStoryOpenV2 = false;
    /**
     * Boxed flags, whose getters return Boolean for callers to unbox.
     */
    public Boolean shouldUseLegacyMaterial = false;
    public boolean shouldReportPreloadHeightEarly = false;
    public Boolean isTestUser = false;

    public boolean getShouldEnableDebug() { return shouldEnableDebug; }
    public boolean shouldRegisterAttributesEvents() { return shouldRegisterAttributesEvents; }
    public void setShouldRegisterAttributesEvents(boolean value) { shouldRegisterAttributesEvents = value; }
    public void setShouldEnableFlows(boolean value) { shouldEnableFlows = value; }
    public void setFlutterSelectiveVisibility(boolean value) { flutterSelectiveVisibility = value; }
    public void setSearchIntervalMillis(long value) { searchIntervalMillis = value; }
    public void setScrollIntervalMillis(long value) { scrollIntervalMillis = value; }
    public void setStudyLandscapeWidth(int value) { studyLandscapeWidth = value; }
    public void setEventTimestampsLimit(int value) { eventTimestampsLimit = value; }
    public String getMetricEventsType() { return metricEventsType; }
    public void setMetricEventsType(String value) { metricEventsType = value; }
    public List<String> getStoredEvents() { return storedEvents; }
    public void setStoredEvents(List<String> value) { storedEvents = value; }
    public List<String> getStoredAttributes() { return storedAttributes; }
    public void setStoredAttributes(List<String> value) { storedAttributes = value; }
    public List<String> getMetricEvents() { return metricEvents; }
    public void setMetricEvents(List<String> value) { metricEvents = value; }
    public Set<String> getRealtimeAttributes() { return realtimeAttributes; }
    /**
     * Copies the list into a new HashSet, so duplicates collapse and later edits to the list do
     * not reach the set.
     */
    public void setRealtimeAttributes(List<String> value) { realtimeAttributes = new HashSet<>(value); }
    public List<String> getEnabledAnalyticsCodes() { return enabledAnalyticsCodes; }
    public void setEnabledAnalyticsCodes(List<String> value) { enabledAnalyticsCodes = value; }
    public int getMinVideoAnalyticsDuration() { return minVideoAnalyticsDuration; }
    public void setMinVideoAnalyticsDuration(int value) { minVideoAnalyticsDuration = value; }
    public boolean getShouldSyncPushPermission() { return shouldSyncPushPermission; }
    public void setShouldSyncPushPermission(boolean value) { shouldSyncPushPermission = value; }
    public boolean getShouldRefreshDynamicWidgets() { return shouldRefreshDynamicWidgets; }
    public void setShouldRefreshDynamicWidgets(boolean value) { shouldRefreshDynamicWidgets = value; }
    public boolean getShouldRearmRefreshOnGatedRender() { return shouldRearmRefreshOnGatedRender; }
    public void setShouldRearmRefreshOnGatedRender(boolean value) { shouldRearmRefreshOnGatedRender = value; }
    public boolean getShouldRestartWidgetRefreshOnAttach() { return shouldRestartWidgetRefreshOnAttach; }
    public void setShouldRestartWidgetRefreshOnAttach(boolean value) { shouldRestartWidgetRefreshOnAttach = value; }
    public boolean getShouldDeferPreloadHeightReset() { return shouldDeferPreloadHeightReset; }
    public void setShouldDeferPreloadHeightReset(boolean value) { shouldDeferPreloadHeightReset = value; }

    /** Persisted, so that widgets built before the next config keep the last answer. */
    public boolean getShouldCacheKmpWidgets(Context context) {
        // The persisted string wins, and the in-memory field is only the fallback when nothing was
        // stored; parseBoolean reads "TRUE" as true and any other text, such as "yes", as false.
        return Boolean.parseBoolean(PrefsStore.getString(context, "shouldCacheKmpWidgets", String.valueOf(shouldCacheKmpWidgets)));
    }

    /**
     * Updates the field and the stored value together, so the getter and later starts agree.
     */
    public void setShouldCacheKmpWidgets(Context context, boolean value) {
        shouldCacheKmpWidgets = value;
        PrefsStore.putString(context, "shouldCacheKmpWidgets", String.valueOf(value));
    }

    public void setShouldPreserveWidgetHeightOnRebuild(boolean value) { shouldPreserveWidgetHeightOnRebuild = value; }
    public void setShouldSetVisibleOnSameDimensions(boolean value) { shouldSetVisibleOnSameDimensions = value; }
    public void setShouldAllowFlutterRendering(boolean value) { shouldAllowFlutterRendering = value; }
    public void setShouldReportWidgetDimensionsOnImageLoad(boolean value) { shouldReportWidgetDimensionsOnImageLoad = value; }
    public boolean getShouldGateWidgetSaveOnVisibility() { return shouldGateWidgetSaveOnVisibility; }

    /**
     * Persisted the same way as shouldCacheKmpWidgets, but getShouldGateWidgetSaveOnVisibility
     * reads only the field, not the stored value.
     */
    public void setShouldGateWidgetSaveOnVisibility(Context context, boolean value) {
        shouldGateWidgetSaveOnVisibility = value;
        PrefsStore.putString(context, "shouldGateWidgetSaveOnVisibility", String.valueOf(value));
    }

    public double getWidgetVisibilityThreshold() { return widgetVisibilityThreshold; }
    public void setWidgetVisibilityThreshold(double value) { widgetVisibilityThreshold = value; }
    public long getWidgetVisibilityDurationMs() { return widgetVisibilityDurationMs; }
    public void setWidgetVisibilityDurationMs(long value) { widgetVisibilityDurationMs = value; }
    public int getDynamicWidgetRefreshIntervalInMilliseconds() { return dynamicWidgetRefreshIntervalInMilliseconds; }
    public void setDynamicWidgetRefreshIntervalInMilliseconds(int value) { dynamicWidgetRefreshIntervalInMilliseconds = value; }
    public long getWidgetPollIntervalMs() { return widgetPollIntervalMs; }
    public void setWidgetPollIntervalMs(long value) { widgetPollIntervalMs = value; }
    public boolean getShouldRefreshWidgetOnContentChange() { return shouldRefreshWidgetOnContentChange; }
    public void setShouldRefreshWidgetOnContentChange(boolean value) { shouldRefreshWidgetOnContentChange = value; }
    public boolean getShouldAllowConcurrentTriggers() { return shouldAllowConcurrentTriggers; }
    public void setShouldAllowConcurrentTriggers(boolean value) { shouldAllowConcurrentTriggers = value; }
    public boolean getShouldUseTempFileForDownloads() { return shouldUseTempFileForDownloads; }
    public void setShouldUseTempFileForDownloads(boolean value) { shouldUseTempFileForDownloads = value; }
    public boolean getShouldDownloadResourcesConcurrently() { return shouldDownloadResourcesConcurrently; }
    public void setShouldDownloadResourcesConcurrently(boolean value) { shouldDownloadResourcesConcurrently = value; }
    public boolean getShouldPinStoryDialogStory() { return shouldPinStoryDialogStory; }
    public void setShouldPinStoryDialogStory(boolean value) { shouldPinStoryDialogStory = value; }
    public void setShouldSendStudyCompletedAfterDismiss(boolean value) { shouldSendStudyCompletedAfterDismiss = value; }
    public boolean getShouldRegisterActivityEvents() { return shouldRegisterActivityEvents; }
    public void setShouldRegisterActivityEvents(boolean value) { shouldRegisterActivityEvents = value; }
    public void setShouldDisableReflectionForLegacyCheck(boolean value) { shouldDisableReflectionForLegacyCheck = value; }
    public void setShouldCheckAccessibilityNodeInfo(boolean value) { shouldCheckAccessibilityNodeInfo = value; }
    public void setShouldDisableFragmentExclusion(boolean value) { shouldDisableFragmentExclusion = value; }
    public void setShouldCaptureTopMostWindow(boolean value) { shouldCaptureTopMostWindow = value; }
    public void setShouldCaptureDialogWindow(boolean value) { shouldCaptureDialogWindow = value; }
    public void setShouldRenderInDialogWindow(boolean value) { shouldRenderInDialogWindow = value; }
    public boolean getShouldEnableDebugEvents() { return shouldEnableDebugEvents; }
    public void setShouldEnableDebugEvents(boolean value) { shouldEnableDebugEvents = value; }
    public boolean getShouldEnableImageFail() { return shouldEnableImageFail; }
    public void setShouldEnableImageFail(boolean value) { shouldEnableImageFail = value; }
    public void setShouldEnableSmoothBackdropTransition(boolean value) { shouldEnableSmoothBackdropTransition = value; }
    public void setShouldSendStepTypeInEvents(boolean value) { shouldSendStepTypeInEvents = value; }
    public void setShouldReevaluateUserFilterOnShow(boolean value) { shouldReevaluateUserFilterOnShow = value; }
    /**
     * These flags have no setters in this class, so they change only through direct assignment to
     * the public fields.
     */
    public boolean getShouldDisableBackPressedListener() { return shouldDisableBackPressedListener; }
    public boolean getShouldPassthroughBackClicked() { return shouldPassthroughBackClicked; }
    public boolean getShouldDisableEventStories() { return shouldDisableEventStories; }
    public boolean getShouldDisableTriggerLoaderEarlyDismiss() { return shouldDisableTriggerLoaderEarlyDismiss; }
    public boolean getShouldDisableStoryOpenV2() { return shouldDisableStoryOpenV2; }
    public Boolean getShouldUseLegacyMaterial() { return shouldUseLegacyMaterial; }
    public boolean getShouldReportPreloadHeightEarly() { return shouldReportPreloadHeightEarly; }
    public Boolean getIsTestUser() { return isTestUser; }
}
