/*
 * Sets up the SDK in two stages that share state through the Plotline singleton. The constructor
 * gathers app and device details, saves them to PrefsStore, tracks a version-upgrade event and
 * creates the feature flag store. doInBackground then gets a configuration object, from an
 * unexpired database row or from ApiClient.fetchConfig, and passes it to applyConfig. applyConfig
 * pushes the config's keys into the singleton and related managers, marks the SDK initialized,
 * fires init callbacks, replays events and attributes queued before initialization, and starts
 * asset preloading and crash upload. The constructor must run before doInBackground, and the
 * database must be open before getCachedConfig reads it.
 */
package so.plotline.insights.Tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.AppStateManager;
import so.plotline.insights.Crash.CrashHandler;
import so.plotline.insights.Crash.PlotlineCrashInitProvider;
import so.plotline.insights.Database.InitData;
import so.plotline.insights.Database.FeatureFlagsUpdate;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Database.WidgetUpdateTask;
import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Models.GroupableWidget;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.SessionReplay.SessionMaskType;

/**
 * Takes no input, reports no progress and has no result type; doInBackground returns null in every
 * case.
 */
public class SdkInitTask extends AsyncTask<Void, Void, Void> {

    /**
     * Passed to the Plotline singleton in doInBackground. It is assigned after the constructor's
     * try block, so it is set even when a step inside that block throws.
     */
    public String apiKey;
    /**
     * This id is posted to AppStateManager.syncPageCaptureUsers when a config carries
     * pageCaptureUsers.
     */
    public String userId;
    /**
     * Holds the application context rather than the caller's, so the task does not keep an
     * Activity alive. applyConfig hands this context to the managers it configures.
     */
    public Context context;
    /**
     * The constructor fills these and setDefaultAttributes receives them unchanged. If a read in
     * the constructor throws before reaching a field, that field keeps its empty-string default.
     */
    public String appVersion = "", osVersion = "", appVersionCode = "", deviceModel = "", deviceManufacturer = "";

    /**
     * Collects app and device details before any network work. The whole try block shares one
     * catch, so a failure at any step skips every later step in it. For example, a throwing
     * getPackageInfo means the version code is never stored and the feature flag store is never
     * created.
     */
    @SuppressLint("HardwareIds")
    public SdkInitTask(Context context, String apiKey, String userId) {
        this.context = context.getApplicationContext();

        try {
            // With config caching on, the database is opened here so getCachedConfig can read it
            // in doInBackground. With caching off, it is opened only once a fetched config
            // arrives.
            if (Analytics.isConfigCacheEnabled()) {
                Plotline.getInstance().initializeDb(context);
            }

            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            osVersion = String.valueOf(Build.VERSION.SDK_INT);

            // The API key, the endpoint and the version name are saved so PrefsStore can supply
            // them later without this task.
            PrefsStore.putString(context, "apiKey", apiKey);
            PrefsStore.putString(context, "endpoint", Plotline.getInstance().getEndpoint());
            PrefsStore.putString(context, "appVersion", appVersion);

            deviceModel = Build.MODEL;
            deviceManufacturer = Build.MANUFACTURER;
            // The version code is kept as a string because it is stored through
            // PrefsStore.putString. It is parsed back to int just below for the comparison.
            appVersionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);

            // Send the app updated event
            String oldVersionCodeStr = PrefsStore.getString(context, "appVersionCode", "");
            // An empty stored value means no earlier launch recorded a version code, so the first
            // run only records it and tracks nothing.
            if (!oldVersionCodeStr.isEmpty()) {
                int oldVersionCode = Integer.valueOf(oldVersionCodeStr);
                int newVersionCode = Integer.valueOf(appVersionCode);
                // Tracks an update only on a real upgrade. A stored "41" with a current 42 sends
                // oldVersion "41" and currentVersion 42. Equal codes, a downgrade or a stored 0
                // send nothing. A stored value that is not a number makes Integer.valueOf throw,
                // which ends the try block.
                if (oldVersionCode != 0 && newVersionCode > oldVersionCode) { // Version updated
                    JSONObject properties = new JSONObject();
                    properties.put("oldVersion", oldVersionCodeStr);
                    properties.put("currentVersion", newVersionCode);
                    Plotline.track("Default: App Updated", properties);
                }
            }
            // Written after the comparison, so the next launch compares against this run's code.
            PrefsStore.putString(context, "appVersionCode", appVersionCode);

            // Initialize feature flag store
            Plotline.getInstance().setFeatureFlagStore(new FeatureFlagStore(this.context));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        this.apiKey = apiKey;
        this.userId = userId;
    }

    /**
     * Applies only the widget part of a config. Being static, it needs no task instance. It
     * catches its own exceptions, so a malformed widget section never stops its caller.
     */
    public static void applyWidgetSettings(JSONObject init) {
        try {
            // The poller is stopped before the interval and refresh flag are written and started
            // again afterwards, so the restart comes after the new values are stored.
            WidgetPoller.stop();
            // Set the polling interval
            long widgetPollIntervalMs = init.optLong("widgetPollIntervalMs", 0);
            // A missing key stores 0 rather than keeping the previous interval.
            Plotline.getInstance().setWidgetPollIntervalMs(widgetPollIntervalMs);

            // Likewise, this flag resets to false whenever the key is absent.
            Plotline.getInstance().setShouldRefreshWidgetOnContentChange(init.optBoolean("shouldRefreshWidgetOnContentChange", false));

            WidgetPoller.start();

            // Widgets are replaced only when the config lists them, and forceReload defaults to
            // false. The update is handed to TaskExecutor as a WidgetUpdateTask instead of running
            // inline.
            if (init.has("widgets")) {
                JSONArray widgets = init.getJSONArray("widgets");
                boolean forceReload = init.optBoolean("shouldReloadWidgets", false);
                TaskExecutor.execute(new WidgetUpdateTask(widgets, forceReload));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Sets the API key and the default attributes before any config is applied, then chooses the
     * cache or the network as the config source.
     */
    @Override
    public Void doInBackground(Void... voids) {
        // Set defaultAttributes
        Plotline plotline = Plotline.getInstance();
        plotline.setApiKey(apiKey);
        plotline.setDefaultAttributes(appVersion, osVersion, appVersionCode, deviceModel, deviceManufacturer);

        // Get JSON object
        JSONObject cachedConfig = null;

        // The cache is read only when caching is enabled. Otherwise cachedConfig stays null and a
        // fetch is always made.
        if (Analytics.isConfigCacheEnabled()) {
            cachedConfig = getCachedConfig();
        }

        if (cachedConfig == null) {
            // The callback receives the fetched config. When caching is off, the constructor did
            // not open the database, so it is opened here before applyConfig runs. ApiClient
            // decides when and on which thread this callback runs.
            ApiClient.fetchConfig(init -> {
                if (!Analytics.isConfigCacheEnabled()) {
                    Plotline.getInstance().initializeDb(context);
                }
                applyConfig(init);
            });
        } else {
            applyConfig(cachedConfig);
        }

        // Returns null in both branches. In the network branch, when applyConfig runs depends on
        // when ApiClient invokes the callback.
        return null;
    }

    // Return null if the data could not be retrieved or has expired
    public final JSONObject getCachedConfig() {
        try {
            // Only the newest stored row is read, through getLatest; no row yields null.
            InitData cachedConfig = Plotline.getInstance().getDb().getInitDataDao().getLatest();
            if (cachedConfig == null) return null;

            Long ttl = cachedConfig.ttl;
            Long timestamp = cachedConfig.lastInitTime;

            // A row missing either its ttl or its lastInitTime is treated as unusable.
            if (ttl == null || timestamp == null) return null;

            // Age is the current System.currentTimeMillis() minus lastInitTime, so both values are
            // taken as milliseconds. With lastInitTime 1,000,000 and ttl 60,000, a read at
            // 1,050,000 (age 50,000) returns the config, while one at 1,070,000 (age 70,000)
            // returns null. An age exactly equal to ttl still counts as fresh.
            if (System.currentTimeMillis() - timestamp > ttl) return null;
            // Stored text that is not valid JSON makes the constructor throw. The catch logs it
            // and the method returns null, so doInBackground then fetches from the network.
            return new JSONObject(cachedConfig.initData);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        return null;
    }

    /**
     * Applies one config to the whole SDK in a fixed order. Most sections check has() first, so a
     * key missing from this config leaves the value from an earlier config in place. Sections that
     * call optX without has() reset their setting to the default on every call. Any exception
     * reaching the outer catch abandons every remaining step, including setInitialized(true).
     */
    public final void applyConfig(JSONObject init) {
        try {
            // These starting values are placeholders. events, attributes and studies are
            // overwritten just below; the others change only when their keys exist.
            JSONArray events = new JSONArray();
            JSONArray attributes = new JSONArray();
            JSONArray studies = new JSONArray();
            JSONObject pushAmplification = new JSONObject();
            JSONArray featureFlags = new JSONArray();
            JSONArray metricEvents = new JSONArray();
            JSONArray realtimeAttributes = new JSONArray();

            List<JSONObject> compositeCodeEvents = new ArrayList<>();
            HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();

            // events, attributes, studies and compositeCodeEvents are read with getJSONArray, so
            // each must be present as an array. A missing one throws at once and nothing else in
            // the config is applied. These arrays are held in locals and stored only near the end
            // of the method.
            events = init.getJSONArray("events");
            attributes = init.getJSONArray("attributes");
            studies = init.getJSONArray("studies");

            compositeCodeEvents = Analytics.toJsonObjectList(init.getJSONArray("compositeCodeEvents"));

            // Groups entries by codeEventName, keeping list order. Entries named "a", "b", "a"
            // give {"a": [first, third], "b": [second]}. An entry without codeEventName throws and
            // aborts the method.
            for (JSONObject compositeEvent : compositeCodeEvents) {
                String codeEventName = compositeEvent.getString("codeEventName");
                if (!compositeCodeEventsMap.containsKey(codeEventName)) {
                    compositeCodeEventsMap.put(codeEventName, new ArrayList<>());
                }
                compositeCodeEventsMap.get(codeEventName).add(compositeEvent);
            }

            // Both flags are written only when present. getBoolean throws on a value that is
            // neither a boolean nor "true"/"false", which aborts the rest of the method.
            if (init.has("shouldRegisterAttributesEvents")) {
                Plotline.getInstance().setShouldRegisterAttributesEvents(init.getBoolean("shouldRegisterAttributesEvents"));
            }

            if (init.has("shouldEnableFlows")) {
                Plotline.getInstance().setShouldEnableFlows(init.getBoolean("shouldEnableFlows"));
            }

            // Flutter selective visibility flag (default true)
            Plotline.getInstance().setFlutterSelectiveVisibility(init.optBoolean("flutterSelectiveVisibility", true));

            // Read with getLong, so a non-numeric value aborts the rest of applyConfig instead of
            // being skipped.
            if (init.has("searchIntervalMillis")) {
                Plotline.getInstance().setSearchIntervalMillis(init.getLong("searchIntervalMillis"));
            }
            if (init.has("scrollIntervalMillis")) {
                Plotline.getInstance().setScrollIntervalMillis(init.getLong("scrollIntervalMillis"));
            }

            // The whole productColors object is handed to the static Plotline.setColor.
            if (init.has("productColors")) {
                JSONObject productColors = init.getJSONObject("productColors");
                Plotline.setColor(productColors);
            }

            // Landscape width for studies
            if (init.has("studyLandscapeWidth")) {
                int width = init.getInt("studyLandscapeWidth");
                Plotline.getInstance().setStudyLandscapeWidth(width);
            }

            // Apply Journeys
            if (init.has("journeys")) {
                JSONArray journeys = init.getJSONArray("journeys");
                // The store is cleared before loading, so journeys dropped from the config do not
                // remain.
                Plotline.getInstance().getJourneyStore().clear();
                Plotline.getInstance().getJourneyStore().load(journeys);

                // The interval defaults to 10 and is read only when journeys are present.
                int decisionInterval = 10;
                if (init.has("decisionTaskInterval")) {
                    decisionInterval = init.getInt("decisionTaskInterval");
                }
                // A scheduler is created only once. A later config with a different
                // decisionTaskInterval leaves the existing scheduler unchanged.
                if (Plotline.getInstance().getDecisionScheduler() == null) {
                    Plotline.getInstance().setDecisionScheduler(new DecisionScheduler(decisionInterval));
                }
            }

            // Apply flows
            if (init.has("flows")) {
                JSONArray flows = init.getJSONArray("flows");
                // Same clear-then-load replacement as for journeys.
                Plotline.getInstance().getFlowStore().clear();
                Plotline.getInstance().getFlowStore().load(flows);
            }

            // Event stories: a config without them empties the store
            Plotline.getInstance().getEventStoryStore().loadStories(init.optJSONArray("eventStories"));

            // Page capture users
            if (init.has("pageCaptureUsers")) {
                // A nested try keeps a bad pageCaptureUsers value from aborting the rest of the
                // method.
                try {
                    JSONObject pageCaptureUsers = init.getJSONObject("pageCaptureUsers");
                    Plotline.getInstance().setPageCaptureUsers(pageCaptureUsers);
                    // Pass the user id on the main thread
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Posted to the main looper, so it runs after this method moves on, using
                        // the userId given to the constructor.
                        AppStateManager.syncPageCaptureUsers(userId);
                    });
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            // If eventTimestampsLimit is available, apply it
            if (init.has("eventTimestampsLimit")) {
                // has() was already checked, so the default 50 is used only when the key is
                // present but cannot be read as an int. The same holds for the defaults in the
                // other has()-guarded optX reads below.
                int limitEventTimestamps = init.optInt("eventTimestampsLimit", 50);
                Plotline.getInstance().setEventTimestampsLimit(limitEventTimestamps);
            }

            // Apply metricEventsType
            if (init.has("metricEventsType")) {
                // Stored as given. Any value other than "ALL" or "SELECTED" skips the uploader
                // setup below.
                String metricEventsType = init.optString("metricEventsType", "NONE");
                Plotline.getInstance().setMetricEventsType(metricEventsType);

                if (metricEventsType.equals("ALL") || metricEventsType.equals("SELECTED")) {
                    // A batch size of 100 and a wait time of 30 apply when their keys are absent.
                    int maxEventsBatch = 100, maxEventsWaitTime = 30; // Defaults
                    if (init.has("maxEventsBatch")) {
                        maxEventsBatch = init.getInt("maxEventsBatch");
                    }

                    if (init.has("maxEventsWaitTime")) {
                        maxEventsWaitTime = init.getInt("maxEventsWaitTime");
                    }

                    // Created only once, like the decision scheduler, so later configs cannot
                    // change the batch size or wait time of an existing uploader.
                    if (Plotline.getInstance().getEventsBatchUploader() == null) {
                        Plotline.getInstance().setEventsBatchUploader(new EventTaskQueue(maxEventsBatch, maxEventsWaitTime));
                    }

                    // Only for "SELECTED" are the event and attribute lists stored. optJSONArray
                    // gives null for a missing or non-array key.
                    if (metricEventsType.equals("SELECTED")) {
                        JSONArray storedEvents = init.optJSONArray("storedEvents");
                        JSONArray storedAttributes = init.optJSONArray("storedAttributes");
                        Plotline.getInstance().setStoredEvents(Analytics.toStringList(storedEvents));
                        Plotline.getInstance().setStoredAttributes(Analytics.toStringList(storedAttributes));
                    }
                }
            }

            // Replaced only when present; otherwise the earlier list remains.
            if (init.has("metricEvents")) {
                metricEvents = init.getJSONArray("metricEvents");
                Plotline.getInstance().setMetricEvents(Analytics.toStringList(metricEvents));
            }

            if (init.has("realtimeAttributes")) {
                realtimeAttributes = init.getJSONArray("realtimeAttributes");
                Plotline.getInstance().setRealtimeAttributes(Analytics.toStringList(realtimeAttributes));
            }

            if (init.has("sessionLimit")) {
                int sessionLimit = init.optInt("sessionLimit", 0);
                Plotline.getInstance().setSessionLimit(sessionLimit);
            }

            // Get minimum video analytics duration
            if (init.has("minVideoAnalyticsDuration")) {
                // getInt throws on a non-numeric value, which aborts the remaining steps.
                Plotline.getInstance().setMinVideoAnalyticsDuration(init.getInt("minVideoAnalyticsDuration"));
            }

            // Get widget info
            applyWidgetSettings(init);

            // Apply fragment overlap detection setting (default false)
            if (init.has("shouldDetectOverlappingFragments")) {
                boolean shouldDetect = init.optBoolean("shouldDetectOverlappingFragments", false);
                Plotline.setShouldDetectOverlappingFragments(shouldDetect);
            }

            // Apply occluded view detection setting (default true)
            if (init.has("shouldDetectOccludedViews")) {
                boolean shouldDetect = init.optBoolean("shouldDetectOccludedViews", true);
                Plotline.setShouldDetectOccludedViews(shouldDetect);
            }

            // Apply push permission sync setting (default true)
            if (init.has("shouldSyncPushPermission")) {
                boolean shouldSync = init.optBoolean("shouldSyncPushPermission", true);
                Plotline.getInstance().setShouldSyncPushPermission(shouldSync);
            }

            // Apply Compose overlay detection setting (default true)
            if (init.has("shouldDetectComposeOverlays")) {
                boolean shouldDetect = init.optBoolean("shouldDetectComposeOverlays", true);
                Plotline.setShouldDetectComposeOverlays(shouldDetect);
            }

            // Apply framework view occlusion exclusion setting (default false)
            if (init.has("shouldExcludeFrameworkViewsFromOcclusion")) {
                boolean shouldExclude = init.optBoolean("shouldExcludeFrameworkViewsFromOcclusion", false);
                Plotline.setShouldExcludeFrameworkViewsFromOcclusion(shouldExclude);
            }

            // Apply occlusion exempt view patterns, skipping empty entries
            if (init.has("occlusionExemptViewPatterns")) {
                // optJSONArray yields null when the value is not an array, and then an empty list
                // is stored. Empty strings are dropped, so ["Foo", "", "Bar"] stores ["Foo",
                // "Bar"].
                JSONArray patternsArray = init.optJSONArray("occlusionExemptViewPatterns");
                ArrayList<String> patterns = new ArrayList<>();
                if (patternsArray != null) {
                    for (int i = 0; i < patternsArray.length(); i++) {
                        String pattern = patternsArray.optString(i, "");
                        if (!pattern.isEmpty()) {
                            patterns.add(pattern);
                        }
                    }
                }
                Plotline.setOcclusionExemptViewPatterns(patterns);
            }

            // Whether dynamic widgets refresh their content. Default: true
            if (init.has("shouldRefreshDynamicWidgets")) {
                boolean shouldRefresh = init.optBoolean("shouldRefreshDynamicWidgets", true);
                Plotline.getInstance().setShouldRefreshDynamicWidgets(shouldRefresh);
            }

            // Whether the dynamic-widget refresh is re-armed on gated render. Default: true
            if (init.has("shouldRearmRefreshOnGatedRender")) {
                boolean shouldRearm = init.optBoolean("shouldRearmRefreshOnGatedRender", true);
                Plotline.getInstance().setShouldRearmRefreshOnGatedRender(shouldRearm);
            }

            // Whether the widget refresh is restarted on attach. Default: true
            if (init.has("shouldRestartWidgetRefreshOnAttach")) {
                boolean shouldRestart = init.optBoolean("shouldRestartWidgetRefreshOnAttach", true);
                Plotline.getInstance().setShouldRestartWidgetRefreshOnAttach(shouldRestart);
            }

            // Whether the preload-height reset is deferred. Default: true
            if (init.has("shouldDeferPreloadHeightReset")) {
                boolean shouldDefer = init.optBoolean("shouldDeferPreloadHeightReset", true);
                Plotline.getInstance().setShouldDeferPreloadHeightReset(shouldDefer);
            }

            // Whether Kotlin Multiplatform widgets are cached. Default: true
            if (init.has("shouldCacheKmpWidgets")) {
                boolean shouldCache = init.optBoolean("shouldCacheKmpWidgets", true);
                // This setter and setShouldGateWidgetSaveOnVisibility also receive the context,
                // unlike the neighbouring settings.
                Plotline.getInstance().setShouldCacheKmpWidgets(context, shouldCache);
            }

            // Whether widget height is preserved on rebuild. Default: false
            if (init.has("shouldPreserveWidgetHeightOnRebuild")) {
                boolean shouldPreserve = init.optBoolean("shouldPreserveWidgetHeightOnRebuild", false);
                Plotline.getInstance().setShouldPreserveWidgetHeightOnRebuild(shouldPreserve);
            }

            // Whether a widget is set visible when its dimensions stay the same. Default: true
            if (init.has("shouldSetVisibleOnSameDimensions")) {
                boolean shouldSet = init.optBoolean("shouldSetVisibleOnSameDimensions", true);
                Plotline.getInstance().setShouldSetVisibleOnSameDimensions(shouldSet);
            }

            // Whether Flutter rendering is allowed. Default: false
            if (init.has("shouldAllowFlutterRendering")) {
                boolean shouldAllow = init.optBoolean("shouldAllowFlutterRendering", false);
                Plotline.getInstance().setShouldAllowFlutterRendering(shouldAllow);
            }

            // Whether widget dimensions are reported on image load. Default: true
            if (init.has("shouldReportWidgetDimensionsOnImageLoad")) {
                boolean shouldReport = init.optBoolean("shouldReportWidgetDimensionsOnImageLoad", true);
                Plotline.getInstance().setShouldReportWidgetDimensionsOnImageLoad(shouldReport);
            }

            // Whether widget saving is gated on visibility. Default: false
            if (init.has("shouldGateWidgetSaveOnVisibility")) {
                boolean shouldGate = init.optBoolean("shouldGateWidgetSaveOnVisibility", false);
                Plotline.getInstance().setShouldGateWidgetSaveOnVisibility(context, shouldGate);
            }

            // Widget visibility threshold. Default 0.50
            if (init.has("widgetVisibilityThreshold")) {
                double threshold = init.optDouble("widgetVisibilityThreshold", 0.5);
                Plotline.getInstance().setWidgetVisibilityThreshold(threshold);
            }

            // Widget visibility duration in milliseconds. Default 500
            if (init.has("widgetVisibilityDurationMs")) {
                long durationMs = init.optLong("widgetVisibilityDurationMs", 500L);
                Plotline.getInstance().setWidgetVisibilityDurationMs(durationMs);
            }

            // Set the dynamic widget refresh interval in milliseconds (default: 1000ms = 1 second)
            if (init.has("dynamicWidgetRefreshIntervalInMilliseconds")) {
                int intervalMs = init.optInt("dynamicWidgetRefreshIntervalInMilliseconds", 1000);
                Plotline.getInstance().setDynamicWidgetRefreshIntervalInMilliseconds(intervalMs);
            }

            // Set the grouped widget scale factors
            if (init.has("groupedWidgetScaleFactors")) {
                // Clear existing values
                Plotline.getInstance().getGroupedWidgetScaleFactors().clear();

                // The map is cleared only when the key is present, so an absent key keeps the
                // earlier factors. {"home": 0.8} stores home mapped to 0.8. A non-numeric value
                // makes getDouble throw, which aborts the remaining steps with the map partly
                // filled.
                JSONObject scaleFactors = init.getJSONObject("groupedWidgetScaleFactors");
                // Iterate through all keys in the JSONObject
                Iterator<String> keys = scaleFactors.keys();
                while (keys.hasNext()) {
                    String flowName = keys.next();
                    double scaleFactor = scaleFactors.getDouble(flowName);
                    Plotline.getInstance().getGroupedWidgetScaleFactors().put(flowName, scaleFactor);
                }
            }

            // The carousel settings of the elements whose widgets show as one group
            Plotline.getInstance().getGroupableWidgets().clear();
            // Unlike the scale factors, this map is cleared on every call, so a config without
            // groupableWidgets leaves it empty. The iterator is null when the key is absent or not
            // an object, which ends the loop at once. Each value must be an object, or
            // getJSONObject throws.
            JSONObject groupable = init.optJSONObject("groupableWidgets");
            for (Iterator<String> keys = groupable == null ? null : groupable.keys(); keys != null && keys.hasNext(); ) {
                String elementId = keys.next();
                Plotline.getInstance().getGroupableWidgets().put(elementId, new GroupableWidget(groupable.getJSONObject(elementId)));
            }

            // The whole config goes to Analytics.applyInitConfig, which reads its own keys from
            // it.
            Analytics.applyInitConfig(context, init);

            // Apply shouldAllowConcurrentTriggers setting (default false)
            if (init.has("shouldAllowConcurrentTriggers")) {
                boolean shouldAllow = init.optBoolean("shouldAllowConcurrentTriggers", false);
                Plotline.getInstance().setShouldAllowConcurrentTriggers(shouldAllow);
            }

            // Apply shouldUseTempFileForDownloads setting (default true)
            if (init.has("shouldUseTempFileForDownloads")) {
                boolean shouldUseTempFile = init.optBoolean("shouldUseTempFileForDownloads", true);
                Plotline.getInstance().setShouldUseTempFileForDownloads(shouldUseTempFile);
            }

            // Apply shouldDownloadResourcesConcurrently setting (default true)
            if (init.has("shouldDownloadResourcesConcurrently")) {
                boolean shouldDownloadConcurrently = init.optBoolean("shouldDownloadResourcesConcurrently", true);
                Plotline.getInstance().setShouldDownloadResourcesConcurrently(shouldDownloadConcurrently);
            }

            // Apply shouldPinStoryDialogStory setting (default true)
            if (init.has("shouldPinStoryDialogStory")) {
                boolean shouldPin = init.optBoolean("shouldPinStoryDialogStory", true);
                Plotline.getInstance().setShouldPinStoryDialogStory(shouldPin);
            }

            // Apply shouldSendStudyCompletedAfterDismiss setting (default true)
            if (init.has("shouldSendStudyCompletedAfterDismiss")) {
                boolean shouldSend = init.optBoolean("shouldSendStudyCompletedAfterDismiss", true);
                Plotline.getInstance().setShouldSendStudyCompletedAfterDismiss(shouldSend);
            }

            // Apply shouldRegisterActivityEvents setting (default true)
            boolean shouldRegisterActivityEvents = init.optBoolean("shouldRegisterActivityEvents", true);
            // Read without has(), so this resets to true whenever the key is absent. The same
            // applies to every setting from shouldCheckAccessibilityNodeInfo onward.
            Plotline.getInstance().setShouldRegisterActivityEvents(shouldRegisterActivityEvents);

            // Apply shouldDisableReflectionForLegacyCheck setting (default false)
            if (init.has("shouldDisableReflectionForLegacyCheck")) {
                boolean shouldDisable = init.optBoolean("shouldDisableReflectionForLegacyCheck", false);
                Plotline.getInstance().setShouldDisableReflectionForLegacyCheck(shouldDisable);
            }

            // Apply feature flags
            if (init.has("featureFlags")) {
                featureFlags = init.getJSONArray("featureFlags");
                // The flags are handed to TaskExecutor as a FeatureFlagsUpdate rather than stored
                // here.
                TaskExecutor.execute(new FeatureFlagsUpdate(context, featureFlags));
            }

            // Apply session recording config
            if (init.has("sessionRecording")) {
                // A nested try keeps a malformed recording section from aborting the rest of the
                // method.
                try {
                    JSONObject sessionRecording = init.getJSONObject("sessionRecording");
                    boolean sessionEnabled = sessionRecording.optBoolean("enabled", false);
                    String sessionId = sessionRecording.optString("sessionId", "");

                    // Recording starts only when enabled is true and sessionId is non-empty.
                    // Missing fields take their defaults: max duration 1800, screenshot interval
                    // 1000, Wi-Fi only, and masking and page recording on.
                    if (sessionEnabled && !sessionId.isEmpty()) {
                        SessionRecorder.SessionRecordingConfig config = new SessionRecorder.SessionRecordingConfig();
                        config.enabled = true;
                        config.sessionId = sessionId;
                        config.maxSessionDuration = sessionRecording.optLong("maxSessionDuration", 1800);
                        config.screenshotInterval = sessionRecording.optInt("screenshotInterval", 1000);
                        config.wifiOnly = sessionRecording.optBoolean("wifiOnly", true);
                        config.shouldMaskFrameworkViews = sessionRecording.optBoolean("shouldMaskFrameworkViews", true);
                        config.shouldRecordPageChanges = sessionRecording.optBoolean("shouldRecordPageChanges", true);

                        // Parse auto-masked view types
                        if (sessionRecording.has("autoMaskedViews")) {
                            JSONArray maskedViews = sessionRecording.getJSONArray("autoMaskedViews");
                            config.autoMaskedViews = new HashSet<>();
                            for (int i = 0; i < maskedViews.length(); i++) {
                                // Upper-cased with Locale.ROOT so the result does not depend on
                                // the device language. A value such as "abc" becomes "ABC" and is
                                // kept only if SessionMaskType has a constant of exactly that
                                // name; other names are skipped by the catch.
                                String viewType = maskedViews.getString(i).toUpperCase(Locale.ROOT);
                                try {
                                    config.autoMaskedViews.add(SessionMaskType.valueOf(viewType));
                                } catch (IllegalArgumentException e) {
                                    // Ignore unknown types
                                }
                            }
                        }

                        // Parse excluded pages
                        if (sessionRecording.has("excludedPages")) {
                            JSONArray excludedPages = sessionRecording.getJSONArray("excludedPages");
                            config.excludedPages = new ArrayList<>();
                            for (int i = 0; i < excludedPages.length(); i++) {
                                config.excludedPages.add(excludedPages.getString(i));
                            }
                        }

                        // Started only after every config field has been filled.
                        SessionRecorder.getInstance().start(config);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            // Apply enabled analytics codes
            if (init.has("enabledAnalyticsCodes")) {
                // Only a present array replaces the list; a value of any other type is ignored.
                JSONArray enabledCodes = init.optJSONArray("enabledAnalyticsCodes");
                if (enabledCodes != null) {
                    Plotline.getInstance().setEnabledAnalyticsCodes(Analytics.toStringList(enabledCodes));
                }
            }

            // Apply push amplification config from backend
            try {
                // optJSONObject returns null when the key is absent, and that null is passed
                // straight to fromJson. Any exception in this block is logged without stopping the
                // rest.
                pushAmplification = init.optJSONObject("pushAmplification");
                PushAmplificationConfig initPaConfig = PushAmplificationConfig.fromJson(pushAmplification);
                PushAmplificationManager.getInstance().updateConfig(context, initPaConfig);

                // The new config is stored first. Then, if enabled, the manager syncs with reason
                // "init" and is enabled; otherwise it is disabled.
                if (initPaConfig.enabled) {
                    PushAmplificationManager.getInstance().sync(context, "init");
                    PushAmplificationManager.getInstance().enable(context);
                } else {
                    PushAmplificationManager.getInstance().disable(context);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }

            // The four required arrays are stored only now, after every setting above has
            // succeeded. The study store is cleared before loading, so dropped studies disappear.
            Plotline.getInstance().setEvents(Analytics.toStringList(events));
            Plotline.getInstance().setAttributes(Analytics.toStringList(attributes));
            Plotline.getInstance().setCompositeCodeEventsMap(compositeCodeEventsMap);
            Plotline.getInstance().getStudyStore().clear();
            Plotline.getInstance().getStudyStore().loadSurveys(studies);
            // Set after the stores are filled and before the callbacks and queued events below.
            Plotline.getInstance().setInitialized(true);

            // If shouldSyncPushPermission is enabled, check push notification permission
            if (Plotline.getInstance().getShouldSyncPushPermission()) {
                PlotlinePush.checkPushNotificationPermission(context);
            }

            // Try identifying user
            Plotline.identify(new JSONObject());

            // Send App Open event
            Plotline.track("Default: App Open");
            Log.d("Plotline", "Plotline SDK successfully initialized");

            // Track Server events
            if (init.has("serverEvents")) {
                // Each server event needs an eventName and a properties object. The first bad
                // entry throws and stops the remaining ones, while events already tracked stay
                // sent.
                try {
                    JSONArray serverEvents = init.getJSONArray("serverEvents");
                    for (int i = 0; i < serverEvents.length(); i++) {
                        JSONObject event = serverEvents.getJSONObject(i);
                        Plotline.track(event.getString("eventName"), event.getJSONObject("properties"));
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }

            // Load the resources listed under "res"
            if (init.has("res")) {
                try {
                    JSONArray imageURLs = init.getJSONArray("res");

                    for (int i = 0; i < imageURLs.length(); i++) {
                        // Each listed URL is handed to DimenUtils.loadImage with a null callback, so no
                        // result is reported back.
                        DimenUtils.loadImage(imageURLs.getString(i), context, null);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            // Notify init callbacks
            for (InitCallback initCallback : Plotline.getInstance().getInitCallbacks()) {
                // Each callback has its own try, so one that throws does not stop the others.
                try {
                    initCallback.onInitialized();
                } catch (Exception initCallbackException) {
                    DebugHelper.logException(initCallbackException);
                }
            }

            // Cleared after the loop, so these callbacks are not fired again by a later config.
            Plotline.getInstance().clearCallBacks();

            // Send all the events that sit in the queue
            for (Pair<String, JSONObject> eventData : Plotline.getInstance().getPreInitEvents()) {
                // Events recorded before initialization are tracked now, in list order, and the
                // queue is cleared afterwards.
                Plotline.track(eventData.first, eventData.second);
            }

            Plotline.getInstance().clearPreInitEvents();

            // Identify all the attributes that sit in the queue
            if (Plotline.getInstance().getPreInitAttributes().length() > 0) {
                Plotline.identify(Plotline.getInstance().getPreInitAttributes());
                Plotline.getInstance().clearPreInitAttributes();
            }

            // Runs after both pre-init queues have been flushed.
            Plotline.getInstance().getIdentityManager().sync(context);

            // Download image, font, lottie and audio resources
            ResourceLoader.preloadAssets(context,
                    init.optJSONArray("resImages"),
                    init.optJSONArray("resFonts"),
                    init.optJSONArray("resLotties"),
                    init.optJSONArray("resAudio")
            );

            // Initialize WebView unless disabled
            if (init.optBoolean("shouldInitializeWebView", true)) {
                // Runs unless the config sets shouldInitializeWebView to false.
                Analytics.initializeWebView(context);
            }

            // Apply shouldCheckAccessibilityNodeInfo setting (default true)
            boolean shouldCheckAccessibilityNodeInfo = init.optBoolean("shouldCheckAccessibilityNodeInfo", true);
            // These display and capture settings come after the callbacks and queued events above,
            // which therefore run while the previous values are still in place.
            Plotline.getInstance().setShouldCheckAccessibilityNodeInfo(shouldCheckAccessibilityNodeInfo);

            // Apply shouldDisableFragmentExclusion setting (default false)
            boolean shouldDisableFragmentExclusion = init.optBoolean("shouldDisableFragmentExclusion", false);
            Plotline.getInstance().setShouldDisableFragmentExclusion(shouldDisableFragmentExclusion);

            // Apply shouldCaptureTopMostWindow setting (default true)
            boolean shouldCaptureTopMostWindow = init.optBoolean("shouldCaptureTopMostWindow", true);
            Plotline.getInstance().setShouldCaptureTopMostWindow(shouldCaptureTopMostWindow);

            // Apply shouldCaptureDialogWindow setting (default true)
            boolean shouldCaptureDialogWindow = init.optBoolean("shouldCaptureDialogWindow", true);
            Plotline.getInstance().setShouldCaptureDialogWindow(shouldCaptureDialogWindow);

            // Apply shouldRenderInDialogWindow setting (default true)
            boolean shouldRenderInDialogWindow = init.optBoolean("shouldRenderInDialogWindow", true);
            Plotline.getInstance().setShouldRenderInDialogWindow(shouldRenderInDialogWindow);

            // Apply shouldEnableDebugEvents setting (default false)
            boolean shouldEnableDebugEvents = init.optBoolean("shouldEnableDebugEvents", false);
            Plotline.getInstance().setShouldEnableDebugEvents(shouldEnableDebugEvents);

            // Apply shouldEnableImageFail setting (default true)
            boolean shouldEnableImageFail = init.optBoolean("shouldEnableImageFail", true);
            Plotline.getInstance().setShouldEnableImageFail(shouldEnableImageFail);

            // Apply shouldEnableSmoothBackdropTransition setting (default true)
            boolean shouldEnableSmoothBackdropTransition = init.optBoolean("shouldEnableSmoothBackdropTransition", true);
            Plotline.getInstance().setShouldEnableSmoothBackdropTransition(shouldEnableSmoothBackdropTransition);

            // Apply shouldSendStepTypeInEvents setting (default true)
            boolean shouldSendStepTypeInEvents = init.optBoolean("shouldSendStepTypeInEvents", true);
            Plotline.getInstance().setShouldSendStepTypeInEvents(shouldSendStepTypeInEvents);

            // Apply shouldReevaluateUserFilterOnShow setting (default false)
            boolean shouldReevaluateUserFilterOnShow = init.optBoolean("shouldReevaluateUserFilterOnShow", false);
            Plotline.getInstance().setShouldReevaluateUserFilterOnShow(shouldReevaluateUserFilterOnShow);

            // Apply shouldEnableCrashAnalytics setting (default false)
            boolean shouldEnableCrashAnalytics = init.optBoolean("shouldEnableCrashAnalytics", false);
            // Crash analytics and the prefs-access setting both receive the context along with the
            // value.
            PlotlineCrashInitProvider.setCrashAnalyticsEnabled(context, shouldEnableCrashAnalytics);

            // Apply shouldFixMainThreadPrefsAccess setting (default true)
            boolean shouldFixMainThreadPrefsAccess = init.optBoolean("shouldFixMainThreadPrefsAccess", true);
            PrefsStore.setFixMainThreadPrefsAccess(context, shouldFixMainThreadPrefsAccess);

            // Upload pending crashes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Pending crashes are uploaded only on KITKAT (API 19) and above, after
                // setCrashAnalyticsEnabled has been called.
                CrashHandler.uploadPendingCrashes(context);
            }

            // Apply shouldScaleFontSize setting (disabled by default)
            boolean shouldScaleFontSize = init.optBoolean("shouldScaleFontSize", false);
            // Last step. Like the settings above it, this resets to its default of false when the
            // key is absent.
            Plotline.setShouldScaleFontSize(context, shouldScaleFontSize);
        } catch (Exception e) {
            // Any exception not caught by an inner try ends up here and is logged, and the
            // remaining steps are skipped. A failure before setInitialized(true) leaves the SDK
            // uninitialized.
            DebugHelper.logException(e);
        }
    }


}
