package so.plotline.insights.Helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.webkit.WebSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;

/** Shared helpers for the config, events and attributes. */
public class Analytics {
    public static final String CONFIG_CACHE_KEY = "isConfigCacheEnabled";

    /** A null array gives an empty, changeable list. */
    public static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    public static List<JSONObject> toJsonObjectList(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    /** A copy of the attributes without null values; null gives an empty object. */
    public static JSONObject prepareAttributes(JSONObject attributes) {
        return normalizeProperties(attributes == null ? new JSONObject() : attributes);
    }

    /** A copy of the properties without null values; null stays null. */
    public static JSONObject normalizeProperties(JSONObject properties) {
        if (properties == null) return null;
        JSONObject copy = new JSONObject();
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = properties.opt(key);
            if (value != null && value != JSONObject.NULL) {
                try {
                    copy.put(key, value);
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }
        }
        return copy;
    }

    /** The value as it is stored: text as is, anything else as its JSON text. */
    public static String getValue(JSONObject object, String key) throws JSONException {
        return String.valueOf(object.get(key));
    }

    /** Whether the last config asked to be cached (read before a config arrives). */
    public static boolean isConfigCacheEnabled() {
        Context context = Plotline.getInstance().getContext();
        return context != null && Boolean.parseBoolean(PrefsStore.getString(context, CONFIG_CACHE_KEY, "false"));
    }

    /** Reads the switches that only the config sets. */
    public static void applyInitConfig(Context context, JSONObject init) {
        Plotline plotline = Plotline.getInstance();
        PrefsStore.putString(context, CONFIG_CACHE_KEY, String.valueOf(init.optBoolean(CONFIG_CACHE_KEY, false)));
        plotline.shouldDisableBackPressedListener = init.optBoolean("shouldDisableBackPressedListener", plotline.shouldDisableBackPressedListener);
        plotline.shouldPassthroughBackClicked = init.optBoolean("shouldPassthroughBackClicked", plotline.shouldPassthroughBackClicked);
        plotline.shouldDisableEventStories = init.optBoolean("shouldDisableEventStories", plotline.shouldDisableEventStories);
        plotline.shouldDisableTriggerLoaderEarlyDismiss = init.optBoolean("shouldDisableTriggerLoaderEarlyDismiss", plotline.shouldDisableTriggerLoaderEarlyDismiss);
        plotline.shouldDisableStoryOpenV2 = init.optBoolean("shouldDisableStoryOpenV2", plotline.shouldDisableStoryOpenV2);
        plotline.shouldUseLegacyMaterial = init.optBoolean("shouldUseLegacyMaterial", plotline.shouldUseLegacyMaterial);
        plotline.shouldReportPreloadHeightEarly = init.optBoolean("shouldReportPreloadHeightEarly", plotline.shouldReportPreloadHeightEarly);
        plotline.isTestUser = init.optBoolean("isTestUser", plotline.isTestUser);
    }

    // ---- campaign timing: from the trigger to the backend's answer (api) and on to the show (load) ----
    public static final Map<String, Long> triggerTimes = new ConcurrentHashMap<>();
    public static final Map<String, Long> apiTimes = new ConcurrentHashMap<>();
    public static final Map<String, Long> answerTimes = new ConcurrentHashMap<>();

    public static void logTriggeredCampaigns(List<Campaign> campaigns) {
        StringBuilder ids = new StringBuilder();
        for (Campaign campaign : campaigns) ids.append(campaign.type).append(':').append(campaign.storyId).append(' ');
        DebugHelper.log("Triggered campaigns: " + ids.toString().trim());
    }

    public static void startTriggerTimers(List<Campaign> campaigns) {
        long now = SystemClock.elapsedRealtime();
        for (Campaign campaign : campaigns) triggerTimes.put(campaign.storyId, now);
    }

    /** The time from the trigger to the backend's answer for this campaign. */
    public static void recordApiTime(String campaignId) {
        Long start = triggerTimes.get(campaignId);
        if (start == null) return;
        long now = SystemClock.elapsedRealtime();
        apiTimes.put(campaignId, now - start);
        answerTimes.put(campaignId, now);
    }

    /** (api time, load time since the answer) in ms, each null when not recorded. */
    public static Pair<Long, Long> getLoadTimes(String campaignId) {
        Long answered = answerTimes.remove(campaignId);
        triggerTimes.remove(campaignId);
        return new Pair<>(apiTimes.remove(campaignId), answered == null ? null : SystemClock.elapsedRealtime() - answered);
    }

    /** Tracks an event of the library itself, with the campaign's labels when it has any. */
    public static void trackSystemEvent(String eventName, JSONObject properties, JSONObject labels) {
        try {
            JSONObject props = properties == null ? new JSONObject() : properties;
            if (labels != null) props.put("labels", labels);
            Plotline.track(eventName, props);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Notes that a view of the library was put on screen (a story's step overlay). The story's
     * "show" event already counts the impression, so this only logs it.
     */
    public static void trackView(android.view.View view) {
        if (view != null) DebugHelper.log("View shown: " + view.getClass().getSimpleName());
    }

    /** Loads the WebView provider once on the main thread, so the first web step opens faster. */
    public static void initializeWebView(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /** Widgets can be read once the library's database is open. */
    public static boolean isReady() {
        return Plotline.getInstance().getDb() != null;
    }

    /** The ids of the stories, to compare the stories of a widget shown with the stored ones. */
    public static Set<String> parseStoryIds(List<Story> stories) {
        Set<String> ids = new HashSet<>();
        if (stories != null) for (Story story : stories) ids.add(story.storyId);
        return ids;
    }
}
