package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Crash.BreadcrumbLogger;
import so.plotline.insights.Database.WidgetUpdateTask;
import so.plotline.insights.Database.EventTask;
import so.plotline.insights.FlowViews.FlowDialog;
import so.plotline.insights.FlowViews.Stories.StoriesAdapter;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Params;
import so.plotline.insights.Modal.StudyModal;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.CustomEvent;
import so.plotline.insights.Models.FlowCampaign;
import so.plotline.insights.Models.JourneyCampaign;
import so.plotline.insights.Models.QuestionParser;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.Study;
import so.plotline.insights.Models.StoryStore;
import so.plotline.insights.Models.StoriesData;
import so.plotline.insights.Network.EventSender;
import so.plotline.insights.Network.ResponseCallback;
import so.plotline.insights.Tasks.CompositeMatcher;
import so.plotline.insights.Tasks.TriggerLoaderTask;
import so.plotline.insights.Tasks.EventTaskQueue;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Static entry points that turn an app event into metric reports, flow launches and a server
 * trigger request. Every public path catches and logs its exceptions instead of throwing to the
 * host app.
 */
public class Track {
    /**
     * A null event name is dropped. Before initialisation the event is queued with its normalised
     * properties and goes no further.
     */
    public static void trackEvent(String str, JSONObject jSONObject, Context context) {
        if (str == null) {
            return;
        }
        try {
            // Normalising comes before the pre-init queue, so queued and live events carry the
            // same property shape.
            jSONObject = Analytics.normalizeProperties(jSONObject);
            if (!Plotline.getInstance().getInitialized()) {
                Plotline.getInstance().addPreInitEvent(str, jSONObject);
                return;
            }
            BreadcrumbLogger.logEvent(str);
            final Plotline plotline = Plotline.getInstance();
            // Holds the raw event name plus any composite codes it matches. Every later step
            // (flows, metrics, EventTask, campaign lookup) works on this whole set.
            final Set<String> hashSet = new HashSet<String>();
            hashSet.add(str);
            // Registers the event only once, and only when attribute registration is on. Names
            // starting with "a:" also need activity-event registration enabled.
            if (plotline.shouldRegisterAttributesEvents() &&
                    !plotline.getEvents().contains(str) &&
                    (Plotline.getInstance().getShouldRegisterActivityEvents() || !str.startsWith("a:"))) {
                List<String> arrayList = new ArrayList<>();
                // With null properties the event is registered with an empty key list.
                if (jSONObject != null) {
                    Iterator<String> keys = jSONObject.keys();
                    while (keys.hasNext()) {
                        arrayList.add(keys.next());
                    }
                }
                EventSender.registerEvent(str, arrayList, null, null);
            }
            // Composite matching needs properties, so an event without them triggers only its own
            // name.
            if (jSONObject != null && plotline.getCompositeCodeEventsMap().size() > 0) {
                ArrayList<JSONObject> compositeCodes = plotline.getCompositeCodeEventsMap().get(str);
                if (compositeCodes != null && compositeCodes.size() > 0) {
                    hashSet.addAll(CompositeMatcher.matchCompositeEvents(compositeCodes, jSONObject));
                }
            }
            // Flows are launched from the full set before any metric or trigger work, with the
            // third argument false.
            Plotline.getInstance().getFlowStore().launchFlows(context, hashSet, false);
            final String metricEventsType = Plotline.getInstance().getMetricEventsType();
            // Skipped entirely when the type is neither ALL nor SELECTED and no metric events are
            // configured.
            if (metricEventsType.equals("ALL") || metricEventsType.equals("SELECTED") || Plotline.getInstance().getMetricEvents().size() > 0) {
                JSONArray jSONArray = new JSONArray();
                try {
                    for (String next : hashSet) {
                        JSONObject put = new JSONObject().put("eventName", next);
                        // Only the raw event carries the properties. Composite codes are sent by
                        // name alone.
                        if (jSONObject != null && str.equals(next)) {
                            put.put("properties", jSONObject);
                        }
                        // Configured metric events are batched into one immediate request. Other
                        // names are queued when the type is ALL, or when it is SELECTED and the
                        // name is a stored event.
                        if (Plotline.getInstance().getMetricEvents().contains(next)) {
                            jSONArray.put(put);
                        } else if (metricEventsType.equals("ALL")) {
                            EventTaskQueue.enqueue(new CustomEvent(put));
                        } else if (metricEventsType.equals("SELECTED") && Plotline.getInstance().getStoredEvents().contains(next)) {
                            EventTaskQueue.enqueue(new CustomEvent(put));
                        }
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
                if (jSONArray.length() > 0) {
                    EventSender.sendMetricEvents(jSONArray, new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject jSONObject2) {
                            try {
                                JSONArray optJSONArray = jSONObject2.getJSONObject("data").optJSONArray("updatedWidgets");
                                if (optJSONArray != null && optJSONArray.length() > 0) {
                                    TaskExecutor.execute(new WidgetUpdateTask(optJSONArray, true, true));
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
            }
            TaskExecutor.execute(new EventTask(str, hashSet, jSONObject));
            // Collects campaign ids from the study, flow and journey stores for every name in the
            // set. The sets drop an id reached through both the raw event and a composite code.
            Set<String> hashSet2 = new HashSet<>();
            for (String str2 : hashSet) {
                if (plotline.getStudyStore().surveyIdsByEvent.containsKey(str2)) {
                    Set<String> set = plotline.getStudyStore().surveyIdsByEvent.get(str2);
                    if (set != null) {
                        hashSet2.addAll(set);
                    }
                }
            }
            Set<String> hashSet3 = new HashSet<>();
            for (String str3 : hashSet) {
                if (plotline.getFlowStore().campaignIdsByEvent.containsKey(str3)) {
                    Set<String> set3 = plotline.getFlowStore().campaignIdsByEvent.get(str3);
                    if (set3 != null) {
                        hashSet3.addAll(set3);
                    }
                }
            }
            Set<String> hashSet4 = new HashSet<>();
            for (String str4 : hashSet) {
                if (plotline.getJourneyStore().campaignIdsByEvent.containsKey(str4)) {
                    Set<String> set5 = plotline.getJourneyStore().campaignIdsByEvent.get(str4);
                    if (set5 != null) {
                        hashSet4.addAll(set5);
                    }
                }
            }
            // Candidates are ordered flows, then studies, then journeys, then event stories.
            final List<Campaign> arrayList3 = new ArrayList<>();
            if (hashSet3.size() > 0) {
                for (String str5 : hashSet3) {
                    FlowCampaign flowCampaign = plotline.getFlowStore().flowsById.get(str5);
                    // Flows bound to target screens or to a valid element selector are left out of
                    // this event-driven list.
                    if (flowCampaign != null && !flowCampaign.isPlaceBound()) {
                        arrayList3.add(flowCampaign);
                    }
                }
            }
            if (hashSet2.size() > 0) {
                for (String str6 : hashSet2) {
                    Study study = plotline.getStudyStore().surveys.get(str6);
                    if (study != null) {
                        arrayList3.add(study);
                    }
                }
            }
            if (hashSet4.size() > 0) {
                for (String str7 : hashSet4) {
                    JourneyCampaign journeyCampaign = plotline.getJourneyStore().campaignsById.get(str7);
                    if (journeyCampaign != null) {
                        arrayList3.add(journeyCampaign);
                    }
                }
            }
            // Comes back empty when event stories are disabled or a study is already shown.
            arrayList3.addAll(getEventStories(plotline.getEventStoryStore(), hashSet));
            triggerCampaigns(arrayList3, str, hashSet, jSONObject, context);
            return;
        } catch (Exception e2) {
            DebugHelper.logException(e2);
        }
    }

    /**
     * When the active flow lists any of these events as a dismiss event, the flow's dismissal and
     * the eligibility check are posted to the main looper. When a study is shown, the current
     * screen event is sent first. With no active flow, the check runs at once.
     */
    public static void triggerCampaigns(List<Campaign> list, String str, Set<String> set, JSONObject jSONObject, Context context) {
        try {
            Campaign campaign = Plotline.getInstance().getFlowStore().getFlow(Plotline.getInstance().getFlowStore().activeFlowId);
            if (campaign == null || Collections.disjoint(campaign.dismissEvents, set)) {
                checkEligibility(list, str, set, jSONObject, context);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        if (Plotline.getInstance().getStudyShown()) {
                            ActivityCallback.sendCurrentScreenEvent();
                        }
                        FlowDialog.dismiss(campaign.storyId);
                        checkEligibility(list, str, set, jSONObject, context);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                });
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * A null or empty list does nothing. Only the first list from the callback is used, and an
     * empty result shows nothing.
     */
    public static void checkEligibility(List<Campaign> list, String str, Set<String> set, JSONObject jSONObject, Context context) {
        try {
            if (list != null) {
                if (list.size() > 0) {
                    DebugHelper.log("Eligibility check start with " + list.size() + " campaigns");
                    Campaign.checkEligibility(list, (list_, list_2) -> {
                        if (list_ != null && list_.size() != 0) {
                            try {
                                DebugHelper.log("Campaign Trigger start with " + list_.size() + " campaigns");
                                showCampaigns(list_, str, set, jSONObject, context, false);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e2) {
            DebugHelper.logException(e2);
        }
    }

    /**
     * Does nothing while a study is shown. The last argument is passed to launchFlows when the
     * server answers with a flow.
     */
    public static void showCampaigns(List<Campaign> list, String str, Set<String> set, JSONObject jSONObject, Context context, final boolean z) {
        if (list != null) {
            try {
                if (!list.isEmpty() && !Plotline.getInstance().getStudyShown()) {
                    // Past the session limit, only campaigns flagged to ignore the frequency cap
                    // survive. If none survive, no request is sent.
                    if (Plotline.getInstance().hasExceededFlowsLimit()) {
                        DebugHelper.log("Exceeded Session Campaign Limit");
                        List<Campaign> arrayList = new ArrayList<>();
                        for (Campaign campaign : list) {
                            if (campaign.shouldIgnoreFreqCap) {
                                arrayList.add(campaign);
                            }
                        }
                        list = arrayList;
                    }
                    if (!list.isEmpty()) {
                        Analytics.logTriggeredCampaigns(list);
                        Analytics.startTriggerTimers(list);
                        final List<Campaign> list2 = list;
                        EventSender.requestCampaignTrigger(list, str, jSONObject, response -> {
                            try {
                                JSONObject jSONObject2_ = response.getJSONObject("data");
                                final String string = jSONObject2_.getString("campaignType");
                                DebugHelper.log("Campaign trigger response received with " + string);
                                // Control-group events are tracked for every response type, before
                                // the type is looked at.
                                if (jSONObject2_.has("newJourneysNotEntered")) {
                                    JSONArray jSONArray = jSONObject2_.getJSONArray("newJourneysNotEntered");
                                    for (int i = 0; i < jSONArray.length(); i++) {
                                        Analytics.trackSystemEvent("Plotline Control Group Assigned", new JSONObject().put("journeyId", jSONArray.getString(i)), null);
                                    }
                                }
                                if (jSONObject2_.has("newFlowsNotShown")) {
                                    JSONArray jSONArray2 = jSONObject2_.getJSONArray("newFlowsNotShown");
                                    for (int i2 = 0; i2 < jSONArray2.length(); i2++) {
                                        Analytics.trackSystemEvent("Plotline Control Group Assigned", new JSONObject().put("flowId", jSONArray2.getString(i2)), null);
                                    }
                                }
                                JSONArray jSONArray3;
                                JSONObject jSONObject_;
                                JSONObject jSONObject_2;
                                String str_;
                                switch (string) {
                                    // Clears journey flow progress for the requested campaigns and
                                    // dismisses the trigger loader.
                                    case "NONE":
                                        resetFlows(list2);
                                        return;
                                    case "JOURNEY":
                                        // The next flow is wrapped in a one-element array for
                                        // addJourneyFlows. Labels come from the stored journey, or
                                        // are null when it is unknown.
                                        jSONObject_2 = jSONObject2_.getJSONObject("journeyData").getJSONObject("nextFlow");
                                        str_ = jSONObject_2.getString("journeyId");
                                        DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, Params.of("journeyId", str_));
                                        Plotline.getInstance().getJourneyStore().markJourneyEntered(str_);
                                        Campaign campaign = Plotline.getInstance().getJourneyStore().campaignsById.get(str_);
                                        Analytics.trackSystemEvent("Plotline Target Group Assigned", new JSONObject().put("journeyId", str_), campaign != null ? campaign.labels : null);
                                        jSONArray3 = new JSONArray();
                                        jSONArray3.put(jSONObject_2);
                                        Plotline.getInstance().getFlowStore().addJourneyFlows(jSONArray3);
                                        return;
                                    case "FLOW":
                                        jSONObject_2 = jSONObject2_.getJSONObject("flowData");
                                        String string2 = jSONObject_2.getString("flowId");
                                        Analytics.recordApiTime(string2);
                                        String str_3 = null;
                                        // triggerSource defaults to "FE". With "BE" and no
                                        // journeyId, str_3 becomes the empty string rather than
                                        // null, and it is still added to the event.
                                        String string3 = jSONObject_2.optString("triggerSource", "FE");
                                        // A journey or backend trigger restarts the flow from a
                                        // cleared progress before its steps are set.
                                        if (jSONObject_2.has("journeyId") || string3.equals("BE")) {
                                            str_3 = jSONObject_2.optString("journeyId");
                                            Plotline.getInstance().getFlowStore().clearFlowProgress(string2);
                                        }
                                        DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, Params.of("journeyId", str_3, "flowId", string2));
                                        jSONArray3 = jSONObject_2.getJSONArray("flowSteps");
                                        Plotline.getInstance().getFlowStore().setFlowSteps(string2, str_3, jSONArray3);
                                        Plotline.getInstance().getFlowStore().launchFlows(context, set, z);
                                        JSONObject obj = new JSONObject();
                                        // Server labels replace the stored flow's labels and are
                                        // sent with the event. If the flow is not stored, an empty
                                        // object is sent.
                                        if (jSONObject_2.has("labels")) {
                                            Campaign campaign3 = Plotline.getInstance().getFlowStore().flowsById.get(string2);
                                            if (campaign3 != null) {
                                                campaign3.labels = jSONObject_2.getJSONObject("labels");
                                                obj = campaign3.labels;
                                            }
                                        }
                                        jSONObject_ = new JSONObject().put("flowId", string2);
                                        if (str_3 != null) {
                                            jSONObject_.put("journeyId", str_3);
                                        }
                                        Analytics.trackSystemEvent("Plotline Target Group Assigned", jSONObject_, obj);
                                        return;
                                    case "STUDY":
                                        jSONObject_2 = jSONObject2_.getJSONObject("studyData");
                                        String string4 = jSONObject_2.getString("studyId");
                                        Analytics.recordApiTime(string4);
                                        DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, Params.of("studyId", string4));
                                        // Without the thank-you screen, the fixed default text is
                                        // used. With it, thankYouScreenText is required.
                                        Boolean bool = jSONObject_2.getBoolean("showThankYouScreen");
                                        String str2_ = "Thanks for your input!";
                                        if (bool) {
                                            str2_ = jSONObject_2.getString("thankYouScreenText");
                                        }
                                        List questions = QuestionParser.parseQuestions(jSONObject_2.getJSONArray("questions"));
                                        // A study with no parsed questions returns here and
                                        // nothing is shown.
                                        if (questions.size() == 0) {
                                            return;
                                        }
                                        Boolean bool3 = false;
                                        if (jSONObject_2.has("hidePlotline") && jSONObject_2.getBoolean("hidePlotline")) {
                                            bool3 = true;
                                        }
                                        // delay is required. If it is missing, the JSON error path
                                        // dismisses the loader.
                                        Integer num = jSONObject_2.getInt("delay");
                                        if (jSONObject_2.has("labels")) {
                                            Campaign campaign5 = Plotline.getInstance().getStudyStore().surveys.get(string4);
                                            if (campaign5 != null) {
                                                campaign5.labels = jSONObject_2.getJSONObject("labels");
                                            }
                                        }
                                        String imageUrl = "";
                                        int optInt = 0;
                                        // Image settings are optional. Absent or null settings
                                        // leave an empty url and a width of 0.
                                        if (jSONObject_2.has("thankYouImageSettings") && !jSONObject_2.isNull("thankYouImageSettings")) {
                                            JSONObject optJSONObject = jSONObject_2.optJSONObject("thankYouImageSettings");
                                            if (optJSONObject != null) {
                                                imageUrl = optJSONObject.optString("url", "");
                                                optInt = optJSONObject.optInt("width", 0);
                                            }
                                        }
                                        final Boolean bool4 = bool3;
                                        final String str6 = str2_;
                                        final String str8 = imageUrl;
                                        final int i2 = optInt;
                                        // The loader task runs the block with the server delay.
                                        // The study is shown only if an activity is current and no
                                        // study is shown by then.
                                        TaskExecutor.execute(new TriggerLoaderTask(() -> {
                                            Activity currentActivity = Track.getCurrentActivity(context);
                                            if (currentActivity != null && !Plotline.getInstance().getStudyShown()) {
                                                Plotline.getInstance().incrementSessionCount();
                                                try {
                                                    AppStateManager.getInstance().endSession();
                                                    StudyModal studyModalA = StudyModal.create(currentActivity, string4, questions, bool, str6, bool4, str8, i2);
                                                    // The flag is set before the assets load, so
                                                    // showCampaigns and getEventStories refuse other
                                                    // campaigns during the preload.
                                                    // StudyLoadCallback.onLoadFailed clears it again.
                                                    Plotline.getInstance().setStudyShown(true);
                                                    ResourceLoader.loadModalAssets(currentActivity, questions, str8, new StudyLoadCallback(studyModalA, string4));
                                                    return;
                                                } catch (Exception e2) {
                                                    DebugHelper.logException(e2);
                                                    return;
                                                }
                                            }
                                            // Reached when there is no usable activity or another
                                            // campaign took the screen during the delay.
                                            DebugHelper.sendDebugEvent(DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING, Params.of("studyId", string4));
                                        }, num));
                                        return;
                                    case "STORY":
                                        if (!Plotline.getInstance().getShouldDisableEventStories()) {
                                            showEventStory(jSONObject2_.optJSONObject("storyData"), context);
                                        }
                                        return;
                                    // Unknown campaign types are ignored without dismissing the
                                    // loader.
                                    default:
                                        return;
                                }
                            } catch (JSONException jsonException) {
                                DebugHelper.logException(jsonException);
                                dismissTriggerLoader();
                            }
                        });
                    }
                }
            } catch (Exception e2) {
                DebugHelper.logException(e2);
            }
        }
    }

    /**
     * Clears progress only for flows that belong to a journey (non-empty journeyId). The loader is
     * dismissed even if clearing throws.
     */
    public static void resetFlows(List<Campaign> list) {
        try {
            for (Campaign campaign : list) {
                FlowCampaign flowCampaign = Plotline.getInstance().getFlowStore().getFlow(campaign.storyId);
                if (flowCampaign != null && flowCampaign.journeyId != null && !flowCampaign.journeyId.isEmpty()) {
                    Plotline.getInstance().getFlowStore().clearFlowProgress(campaign.storyId);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        dismissTriggerLoader();
    }

    /**
     * Ending the session here is skipped when early loader dismissal is disabled.
     */
    public static void dismissTriggerLoader() {
        if (!Plotline.getInstance().getShouldDisableTriggerLoaderEarlyDismiss()) {
            AppStateManager.getInstance().endSession();
        }
    }

    public static boolean canShowStudy() {
        return !Plotline.getInstance().getStudyShown() &&
                !Plotline.getInstance().getShouldDisablePlotline();
    }

    public static List<Campaign> getEventStories(StoryStore storyStore,
            Set<String> set) {
        if (Plotline.getInstance().getShouldDisableEventStories()
                || !canShowStudy()) {
            return new ArrayList<>();
        }
        return storyStore.getStoriesForEvents(set);
    }

    /**
     * isDestroyed is only checked from API 17, the level that added it.
     */
    public static boolean isActivityUsable(Activity activity) {
        return activity != null
                && !activity.isFinishing()
                && !Plotline.getInstance().getShouldDisablePlotline()
                && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed());
    }

    public static void clearStudyShown() {
        Plotline.getInstance().setStudyShown(false);
    }

    /**
     * Walks base contexts until it finds an Activity. An application context, or any non-wrapper,
     * yields null.
     */
    public static Activity getActivityFromContext(Context c) {
        Context r = c;
        while (r instanceof ContextWrapper) {
            if (r instanceof Activity)
                return (Activity) r;
            else
                r = ((ContextWrapper) r).getBaseContext();
        }
        return null;
    }

    /**
     * A null context falls back to the resumed activity. A FragmentActivity counts only when
     * RESUMED or STARTED. Other activities are returned without a state check, and any exception
     * yields null.
     */
    public static Activity getCurrentActivity(Context c) {
        Activity activity = null;
        try {
            activity = c != null ? getActivityFromContext(c) : getActivityFromContext(Plotline.getInstance().getResumedActivity());
            if (activity == null) return activity;
            if (!(activity instanceof FragmentActivity)) {
                return activity;
            }
            if (((FragmentActivity) activity).getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                return activity;
            }
            if (((FragmentActivity) activity).getLifecycle().getCurrentState() != Lifecycle.State.STARTED) {
                activity = null;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
            activity = null;
        }
        return activity;
    }

    /**
     * Runs on the main looper. A null payload only ends the session.
     */
    public static void showEventStory(final JSONObject jSONObject, final Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean shouldClearStudyShownOnDismiss = false;
            boolean shouldOpenDialog = false;
            if (jSONObject == null) {
                AppStateManager.getInstance().endSession();
                return;
            }
            try {
                try {
                    StoriesData stories = new StoriesData(jSONObject);
                    // Returns taken before the study flag is set still pass through the finally
                    // block, which ends the session.
                    if (!stories.hasRequiredData) {
                        DebugHelper.log("Event story not shown: storiesData or storySettings missing");
                        return;
                    }
                    // Only the first story of the payload is shown.
                    Story story = stories.stories.get(0);
                    if (story.storyId == null || story.slides == null || story.slides.isEmpty()) {
                        return;
                    }
                    Activity currentActivity = Track.getCurrentActivity(context);
                    if (!(currentActivity instanceof FragmentActivity && !Plotline.getInstance().getStudyShown() && !Plotline.getInstance().getShouldDisablePlotline())) {
                        DebugHelper.log("Event story not shown: no activity or active campaign");
                        return;
                    }
                    DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, Params.of("storyId", story.storyId));
                    List<Story> singletonList = new ArrayList<>();
                    singletonList.add(story);
                    // The requested slide, 0 by default, is passed through validSlideIndex before
                    // use.
                    int validSlideIndex = story.validSlideIndex(jSONObject.optInt("slideIndex", 0));
                    final String slideImageUrl = story.getSlideImageUrl(validSlideIndex);
                    final Runnable runnable = () -> AppStateManager.getInstance().endSession();
                    Plotline.getInstance().setStudyShown(true);
                    shouldClearStudyShownOnDismiss = true;
                    // Only the no-image path counts as opened here. On the prefetch path the
                    // finally block releases the flag and the loader, and EventStoryLoadCallback
                    // opens the dialog later.
                    if (slideImageUrl == null) {
                        shouldOpenDialog = true;
                        StoriesAdapter.openStoryDialogWithCallbacks(currentActivity, singletonList, stories.settings, 0, validSlideIndex, runnable, Track::clearStudyShown);
                    } else {
                        List<String> singletonList_ = new ArrayList<>();
                        singletonList_.add(slideImageUrl);
                        ResourceLoader.loadImages(currentActivity.getApplicationContext(), singletonList_, new EventStoryLoadCallback(currentActivity, singletonList, stories, validSlideIndex, runnable, story));
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            } finally {
                // Unless the dialog was opened directly, release the loader and any study flag set here
                if (!shouldOpenDialog) {
                    if (shouldClearStudyShownOnDismiss) {
                        Track.clearStudyShown();
                    }
                    AppStateManager.getInstance().endSession();
                }
            }
        });
    }

    /**
     * With no context, the resumed activity is used when campaigns are shown.
     */
    public static void trackEvent(final String str) {
        trackEvent(str, null, null);
    }

    public static void trackEvent(final String str, final JSONObject jSONObject) {
        trackEvent(str, jSONObject, null);
    }

    /**
     * Dismiss callback for studies and stories. It frees the single shown-campaign slot.
     */
    public static void onDismissed() {
        clearStudyShown();
    }
}
