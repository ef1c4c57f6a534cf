/*
 * Routes each tracked app event to the campaigns it may trigger, and shows whatever the server
 * picks. trackEvent normalizes properties, holds events back before initialization, registers new
 * events, adds matching composite event names, launches local flows, sends or queues metric
 * events, and gathers flows, studies, journeys and event stories keyed by those names.
 * triggerCampaigns may first dismiss an active flow on the main thread. checkEligibility then
 * filters the list, and showCampaigns asks the server to trigger and handles its NONE, JOURNEY,
 * FLOW, STUDY or STORY answer. A shared study-shown flag in Plotline blocks new studies and
 * stories while one is on screen, and is cleared on dismissal or failure.
 */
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

public class Track {
    /**
     * Main path behind all three overloads. context may be null; the study and story paths then
     * fall back to the resumed activity through getCurrentActivity. Exceptions raised inside are
     * logged, not thrown to the caller.
     */
    public static void trackEvent(String eventName, JSONObject properties, Context context) {
        if (eventName == null) {
            return;
        }
        try {
            properties = Analytics.normalizeProperties(properties);
            // Before initialization the event is stored with its normalized properties and the
            // call returns. Nothing is registered, matched or triggered for it then.
            if (!Plotline.getInstance().getInitialized()) {
                Plotline.getInstance().addPreInitEvent(eventName, properties);
                return;
            }
            BreadcrumbLogger.logEvent(eventName);
            final Plotline plotline = Plotline.getInstance();
            // eventNames starts with the raw event name and grows with matched composite names.
            // Every later lookup, metric and trigger uses the whole set.
            final Set<String> eventNames = new HashSet<String>();
            eventNames.add(eventName);
            // An event is registered with its property keys only when it is not yet in getEvents.
            // Names prefixed "a:" are registered only when activity-event registration is on. For
            // properties {"price": 5, "sku": "x"}, the keys sent are price and sku.
            if (plotline.shouldRegisterAttributesEvents() &&
                    !plotline.getEvents().contains(eventName) &&
                    (Plotline.getInstance().getShouldRegisterActivityEvents() || !eventName.startsWith("a:"))) {
                List<String> propertyKeys = new ArrayList<>();
                if (properties != null) {
                    Iterator<String> keys = properties.keys();
                    while (keys.hasNext()) {
                        propertyKeys.add(keys.next());
                    }
                }
                EventSender.registerEvent(eventName, propertyKeys, null, null);
            }
            // Composite codes are looked up only by the raw event name and matched against its
            // properties. The matched names join eventNames, so flows and campaigns keyed by them
            // fire too.
            if (properties != null && plotline.getCompositeCodeEventsMap().size() > 0) {
                ArrayList<JSONObject> compositeCodes = plotline.getCompositeCodeEventsMap().get(eventName);
                if (compositeCodes != null && compositeCodes.size() > 0) {
                    eventNames.addAll(CompositeMatcher.matchCompositeEvents(compositeCodes, properties));
                }
            }
            // Local flows are launched for all names before the metric and campaign steps.
            // isPlaceReached is false here, while showCampaigns forwards its own value.
            Plotline.getInstance().getFlowStore().launchFlows(context, eventNames, false);
            final String metricEventsType = Plotline.getInstance().getMetricEventsType();
            // The metric block runs when the type is ALL or SELECTED, and also for any other type
            // as long as at least one metric event is configured.
            if (metricEventsType.equals("ALL") || metricEventsType.equals("SELECTED") || Plotline.getInstance().getMetricEvents().size() > 0) {
                JSONArray batchedEvents = new JSONArray();
                try {
                    for (String name : eventNames) {
                        JSONObject event = new JSONObject().put("eventName", name);
                        // Only the raw event carries the properties; composite names are sent with
                        // eventName alone.
                        if (properties != null && eventName.equals(name)) {
                            event.put("properties", properties);
                        }
                        // Configured metric events are batched and sent at once. Otherwise ALL
                        // queues every name, SELECTED queues only stored names, and any other type
                        // drops the name. With SELECTED, metric events {buy} and stored events
                        // {view}, "buy" is batched, "view" is queued and a third name is dropped.
                        if (Plotline.getInstance().getMetricEvents().contains(name)) {
                            batchedEvents.put(event);
                        } else if (metricEventsType.equals("ALL")) {
                            EventTaskQueue.enqueue(new CustomEvent(event));
                        } else if (metricEventsType.equals("SELECTED") && Plotline.getInstance().getStoredEvents().contains(name)) {
                            EventTaskQueue.enqueue(new CustomEvent(event));
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error ends the loop early, but the events batched before it are still
                    // sent below.
                    DebugHelper.logException(e);
                }
                if (batchedEvents.length() > 0) {
                    EventSender.sendMetricEvents(batchedEvents, new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                // When the response lists updatedWidgets, a WidgetUpdateTask is
                                // scheduled for them. A missing data object or any other error in
                                // the response is ignored.
                                JSONArray updatedWidgets = response.getJSONObject("data").optJSONArray("updatedWidgets");
                                if (updatedWidgets != null && updatedWidgets.length() > 0) {
                                    TaskExecutor.execute(new WidgetUpdateTask(updatedWidgets, true, true));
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
            // The EventTask gets the raw name, the full name set and the properties, and runs on
            // the task executor, away from this thread.
            TaskExecutor.execute(new EventTask(eventName, eventNames, properties));
            // Three loops gather campaign ids by every event name, from the study, flow and
            // journey stores. The sets keep one copy of an id reached through more than one name.
            Set<String> studyIds = new HashSet<>();
            for (String name : eventNames) {
                if (plotline.getStudyStore().surveyIdsByEvent.containsKey(name)) {
                    Set<String> ids = plotline.getStudyStore().surveyIdsByEvent.get(name);
                    if (ids != null) {
                        studyIds.addAll(ids);
                    }
                }
            }
            Set<String> flowIds = new HashSet<>();
            for (String name : eventNames) {
                if (plotline.getFlowStore().campaignIdsByEvent.containsKey(name)) {
                    Set<String> ids = plotline.getFlowStore().campaignIdsByEvent.get(name);
                    if (ids != null) {
                        flowIds.addAll(ids);
                    }
                }
            }
            Set<String> journeyIds = new HashSet<>();
            for (String name : eventNames) {
                if (plotline.getJourneyStore().campaignIdsByEvent.containsKey(name)) {
                    Set<String> ids = plotline.getJourneyStore().campaignIdsByEvent.get(name);
                    if (ids != null) {
                        journeyIds.addAll(ids);
                    }
                }
            }
            final List<Campaign> campaigns = new ArrayList<>();
            if (flowIds.size() > 0) {
                for (String flowId : flowIds) {
                    FlowCampaign flowCampaign = plotline.getFlowStore().flowsById.get(flowId);
                    // Place-bound flows are left out here, so this event path never adds them to
                    // the trigger list.
                    if (flowCampaign != null && !flowCampaign.isPlaceBound()) {
                        campaigns.add(flowCampaign);
                    }
                }
            }
            if (studyIds.size() > 0) {
                for (String studyId : studyIds) {
                    Study study = plotline.getStudyStore().surveys.get(studyId);
                    if (study != null) {
                        campaigns.add(study);
                    }
                }
            }
            if (journeyIds.size() > 0) {
                for (String journeyId : journeyIds) {
                    JourneyCampaign journeyCampaign = plotline.getJourneyStore().campaignsById.get(journeyId);
                    if (journeyCampaign != null) {
                        campaigns.add(journeyCampaign);
                    }
                }
            }
            // Event stories are added last, after flows, studies and journeys. They are added only
            // when event stories are enabled and canShowStudy holds.
            campaigns.addAll(getEventStories(plotline.getEventStoryStore(), eventNames));
            triggerCampaigns(campaigns, eventName, eventNames, properties, context);
            return;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * When the active flow lists any of these events as a dismiss event, the flow's dismissal and
     * the eligibility check are posted to the main looper. When a study is shown, the current
     * screen event is sent first. With no active flow, the check runs at once.
     */
    public static void triggerCampaigns(List<Campaign> campaigns, String eventName, Set<String> eventNames, JSONObject properties, Context context) {
        try {
            // The active flow is looked up by activeFlowId. A null result, meaning no active flow,
            // takes the direct path below.
            Campaign campaign = Plotline.getInstance().getFlowStore().getFlow(Plotline.getInstance().getFlowStore().activeFlowId);
            // Collections.disjoint is true when no event name is one of the active flow's dismiss
            // events. For example, dismissEvents {close} with eventNames {buy} goes straight to
            // checkEligibility.
            if (campaign == null || Collections.disjoint(campaign.dismissEvents, eventNames)) {
                checkEligibility(campaigns, eventName, eventNames, properties, context);
            } else {
                // Dismissing the dialog touches UI, so it is posted to the main looper.
                // checkEligibility runs after it in the same task, so the check follows the
                // dismissal.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        if (Plotline.getInstance().getStudyShown()) {
                            ActivityCallback.sendCurrentScreenEvent();
                        }
                        FlowDialog.dismiss(campaign.storyId);
                        checkEligibility(campaigns, eventName, eventNames, properties, context);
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
     * Does nothing for a null or empty list. Otherwise Campaign.checkEligibility splits the
     * campaigns, and only a non-empty eligible list goes on to showCampaigns, with isPlaceReached
     * false.
     */
    public static void checkEligibility(List<Campaign> campaigns, String eventName, Set<String> eventNames, JSONObject properties, Context context) {
        try {
            if (campaigns != null) {
                if (campaigns.size() > 0) {
                    DebugHelper.log("Eligibility check start with " + campaigns.size() + " campaigns");
                    Campaign.checkEligibility(campaigns, (eligible, ineligible) -> {
                        if (eligible != null && eligible.size() != 0) {
                            try {
                                DebugHelper.log("Campaign Trigger start with " + eligible.size() + " campaigns");
                                showCampaigns(eligible, eventName, eventNames, properties, context, false);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Sends the campaigns to the server for one trigger decision and acts on the answer. Nothing
     * happens while a study is shown. Past the session flow limit, only campaigns with
     * shouldIgnoreFreqCap stay, and if none stay no request is made. The response handler runs
     * asynchronously, and any JSON error inside it releases the trigger loader.
     */
    public static void showCampaigns(List<Campaign> campaigns, String eventName, Set<String> eventNames, JSONObject properties, Context context, final boolean isPlaceReached) {
        if (campaigns != null) {
            try {
                if (!campaigns.isEmpty() && !Plotline.getInstance().getStudyShown()) {
                    if (Plotline.getInstance().hasExceededFlowsLimit()) {
                        DebugHelper.log("Exceeded Session Campaign Limit");
                        List<Campaign> uncappedCampaigns = new ArrayList<>();
                        for (Campaign campaign : campaigns) {
                            if (campaign.shouldIgnoreFreqCap) {
                                uncappedCampaigns.add(campaign);
                            }
                        }
                        campaigns = uncappedCampaigns;
                    }
                    if (!campaigns.isEmpty()) {
                        Analytics.logTriggeredCampaigns(campaigns);
                        Analytics.startTriggerTimers(campaigns);
                        // A final copy is needed because campaigns is reassigned above and the
                        // lambda must capture an effectively final value. The NONE case uses it to
                        // reset journey flows.
                        final List<Campaign> triggeredCampaigns = campaigns;
                        EventSender.requestCampaignTrigger(campaigns, eventName, properties, response -> {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                final String campaignType = data.getString("campaignType");
                                DebugHelper.log("Campaign trigger response received with " + campaignType);
                                // Control-group ids are reported one event each, with no labels,
                                // before the type is handled. They are therefore sent whatever
                                // campaignType is.
                                if (data.has("newJourneysNotEntered")) {
                                    JSONArray journeyIds = data.getJSONArray("newJourneysNotEntered");
                                    for (int i = 0; i < journeyIds.length(); i++) {
                                        Analytics.trackSystemEvent("Plotline Control Group Assigned", new JSONObject().put("journeyId", journeyIds.getString(i)), null);
                                    }
                                }
                                if (data.has("newFlowsNotShown")) {
                                    JSONArray flowIds = data.getJSONArray("newFlowsNotShown");
                                    for (int i = 0; i < flowIds.length(); i++) {
                                        Analytics.trackSystemEvent("Plotline Control Group Assigned", new JSONObject().put("flowId", flowIds.getString(i)), null);
                                    }
                                }
                                JSONArray flowArray;
                                JSONObject targetProperties;
                                JSONObject campaignData;
                                String journeyId;
                                // Each case returns. A missing required key throws JSONException
                                // and falls to the catch, which releases the trigger loader.
                                switch (campaignType) {
                                    case "NONE":
                                        // The server picked nothing: journey flows among the
                                        // triggered campaigns lose their progress and the loader
                                        // is released.
                                        resetFlows(triggeredCampaigns);
                                        return;
                                    case "JOURNEY":
                                        // Only the journey's next flow is taken. The journey is
                                        // marked entered and reported with its stored labels, and
                                        // the flow goes to the flow store as a one-item array.
                                        campaignData = data.getJSONObject("journeyData").getJSONObject("nextFlow");
                                        journeyId = campaignData.getString("journeyId");
                                        DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, Params.of("journeyId", journeyId));
                                        Plotline.getInstance().getJourneyStore().markJourneyEntered(journeyId);
                                        Campaign journey = Plotline.getInstance().getJourneyStore().campaignsById.get(journeyId);
                                        Analytics.trackSystemEvent("Plotline Target Group Assigned", new JSONObject().put("journeyId", journeyId), journey != null ? journey.labels : null);
                                        flowArray = new JSONArray();
                                        flowArray.put(campaignData);
                                        Plotline.getInstance().getFlowStore().addJourneyFlows(flowArray);
                                        return;
                                    case "FLOW":
                                        campaignData = data.getJSONObject("flowData");
                                        String flowId = campaignData.getString("flowId");
                                        // The API time is recorded against the flow id as soon as
                                        // the response is handled.
                                        Analytics.recordApiTime(flowId);
                                        String flowJourneyId = null;
                                        // triggerSource defaults to "FE". With "BE" and no
                                        // journeyId, flowJourneyId becomes the empty string rather than
                                        // null, and it is still added to the event.
                                        String triggerSource = campaignData.optString("triggerSource", "FE");
                                        if (campaignData.has("journeyId") || triggerSource.equals("BE")) {
                                            flowJourneyId = campaignData.optString("journeyId");
                                            // Progress saved for this flow is cleared before its
                                            // new steps are stored.
                                            Plotline.getInstance().getFlowStore().clearFlowProgress(flowId);
                                        }
                                        DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, Params.of("journeyId", flowJourneyId, "flowId", flowId));
                                        flowArray = campaignData.getJSONArray("flowSteps");
                                        // The steps are stored first, so launchFlows, run again
                                        // with the same names, finds them in place.
                                        Plotline.getInstance().getFlowStore().setFlowSteps(flowId, flowJourneyId, flowArray);
                                        Plotline.getInstance().getFlowStore().launchFlows(context, eventNames, isPlaceReached);
                                        JSONObject labels = new JSONObject();
                                        // Server labels replace the stored flow's labels only when
                                        // the flow is in the store. Otherwise the event goes out
                                        // with an empty label object.
                                        if (campaignData.has("labels")) {
                                            Campaign flow = Plotline.getInstance().getFlowStore().flowsById.get(flowId);
                                            if (flow != null) {
                                                flow.labels = campaignData.getJSONObject("labels");
                                                labels = flow.labels;
                                            }
                                        }
                                        targetProperties = new JSONObject().put("flowId", flowId);
                                        // The journey id is added whenever it was read, including
                                        // the empty-string case described above.
                                        if (flowJourneyId != null) {
                                            targetProperties.put("journeyId", flowJourneyId);
                                        }
                                        Analytics.trackSystemEvent("Plotline Target Group Assigned", targetProperties, labels);
                                        return;
                                    case "STUDY":
                                        campaignData = data.getJSONObject("studyData");
                                        String studyId = campaignData.getString("studyId");
                                        Analytics.recordApiTime(studyId);
                                        DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, Params.of("studyId", studyId));
                                        // The thank-you text is read only when the screen is on;
                                        // otherwise the default text stands. A missing
                                        // showThankYouScreen, questions or delay key throws into
                                        // the catch below.
                                        Boolean showThankYouScreen = campaignData.getBoolean("showThankYouScreen");
                                        String thankYouScreenText = "Thanks for your input!";
                                        if (showThankYouScreen) {
                                            thankYouScreenText = campaignData.getString("thankYouScreenText");
                                        }
                                        List questions = QuestionParser.parseQuestions(campaignData.getJSONArray("questions"));
                                        // A study with no parsed questions is dropped here and
                                        // nothing is shown.
                                        if (questions.size() == 0) {
                                            return;
                                        }
                                        Boolean shouldHidePlotline = false;
                                        if (campaignData.has("hidePlotline") && campaignData.getBoolean("hidePlotline")) {
                                            shouldHidePlotline = true;
                                        }
                                        // delay is handed to TriggerLoaderTask together with the
                                        // show action below.
                                        Integer delay = campaignData.getInt("delay");
                                        if (campaignData.has("labels")) {
                                            Campaign study = Plotline.getInstance().getStudyStore().surveys.get(studyId);
                                            if (study != null) {
                                                study.labels = campaignData.getJSONObject("labels");
                                            }
                                        }
                                        String imageUrl = "";
                                        int width = 0;
                                        // A missing thankYouImageSettings and a JSON-null one both
                                        // leave the empty url and zero width. Those values are
                                        // passed on to the modal and the asset loader.
                                        if (campaignData.has("thankYouImageSettings") && !campaignData.isNull("thankYouImageSettings")) {
                                            JSONObject imageSettings = campaignData.optJSONObject("thankYouImageSettings");
                                            if (imageSettings != null) {
                                                imageUrl = imageSettings.optString("url", "");
                                                width = imageSettings.optInt("width", 0);
                                            }
                                        }
                                        // Final copies let the lambda capture values that were
                                        // reassigned above.
                                        final Boolean hidePlotline = shouldHidePlotline;
                                        final String thankYouText = thankYouScreenText;
                                        final String thankYouImageUrl = imageUrl;
                                        final int imageWidth = width;
                                        TaskExecutor.execute(new TriggerLoaderTask(() -> {
                                            // The activity and the study flag are checked again
                                            // when the task runs, because another campaign may
                                            // have been shown during the delay. If either check
                                            // fails, only a debug event is sent.
                                            Activity currentActivity = Track.getCurrentActivity(context);
                                            if (currentActivity != null && !Plotline.getInstance().getStudyShown()) {
                                                Plotline.getInstance().incrementSessionCount();
                                                try {
                                                    // The session is ended before the modal is built.
                                                    // The flag is set before loading, so no other study
                                                    // or story starts while assets load.
                                                    // StudyLoadCallback then shows the modal or clears
                                                    // the flag.
                                                    AppStateManager.getInstance().endSession();
                                                    StudyModal studyModal = StudyModal.create(currentActivity, studyId, questions, showThankYouScreen, thankYouText, hidePlotline, thankYouImageUrl, imageWidth);
                                                    Plotline.getInstance().setStudyShown(true);
                                                    ResourceLoader.loadModalAssets(currentActivity, questions, thankYouImageUrl, new StudyLoadCallback(studyModal, studyId));
                                                    return;
                                                } catch (Exception e) {
                                                    DebugHelper.logException(e);
                                                    return;
                                                }
                                            }
                                            DebugHelper.sendDebugEvent(DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING, Params.of("studyId", studyId));
                                        }, delay));
                                        return;
                                    case "STORY":
                                        // A missing storyData gives null, which showEventStory
                                        // handles by ending the session. With event stories
                                        // disabled, this case returns without calling it.
                                        if (!Plotline.getInstance().getShouldDisableEventStories()) {
                                            showEventStory(data.optJSONObject("storyData"), context);
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            } catch (JSONException jsonException) {
                                // A malformed or incomplete response is logged and the trigger
                                // loader released.
                                DebugHelper.logException(jsonException);
                                dismissTriggerLoader();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Clears progress only for campaigns whose stored flow has a non-empty journeyId. Other
     * campaigns, and ids not in the flow store, are left alone. dismissTriggerLoader sits outside
     * the try, so the loader is released even if the loop throws.
     */
    public static void resetFlows(List<Campaign> campaigns) {
        try {
            for (Campaign campaign : campaigns) {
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

    public static void dismissTriggerLoader() {
        // When early dismiss is disabled by configuration, the session is left open here.
        if (!Plotline.getInstance().getShouldDisableTriggerLoaderEarlyDismiss()) {
            AppStateManager.getInstance().endSession();
        }
    }

    /**
     * True only when no study or story is showing and Plotline is not disabled. getEventStories
     * uses it to keep stories out while something is on screen.
     */
    public static boolean canShowStudy() {
        return !Plotline.getInstance().getStudyShown() &&
                !Plotline.getInstance().getShouldDisablePlotline();
    }

    public static List<Campaign> getEventStories(StoryStore storyStore,
            Set<String> eventNames) {
        if (Plotline.getInstance().getShouldDisableEventStories()
                || !canShowStudy()) {
            // Returns a new empty list rather than null, so trackEvent can pass the result to
            // addAll without a check.
            return new ArrayList<>();
        }
        return storyStore.getStoriesForEvents(eventNames);
    }

    /**
     * isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices skip that check. A
     * disabled Plotline makes every activity count as unusable.
     */
    public static boolean isActivityUsable(Activity activity) {
        return activity != null
                && !activity.isFinishing()
                && !Plotline.getInstance().getShouldDisablePlotline()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
    }

    public static void clearStudyShown() {
        Plotline.getInstance().setStudyShown(false);
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity. A context that is not a
     * ContextWrapper, null included, ends the loop and gives null.
     */
    public static Activity getActivityFromContext(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity)
                return (Activity) current;
            else
                current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    /**
     * With a null context, the resumed activity from Plotline is used. A plain Activity is
     * returned as is. A FragmentActivity is returned only in RESUMED or STARTED state, so one that
     * is CREATED, INITIALIZED or DESTROYED gives null, as does any exception.
     */
    public static Activity getCurrentActivity(Context context) {
        Activity activity = null;
        try {
            activity = context != null ? getActivityFromContext(context) : getActivityFromContext(Plotline.getInstance().getResumedActivity());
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
     * Runs on the main looper and shows one story from a STORY payload. Only the first story is
     * used, and the requested slideIndex, default 0, goes through validSlideIndex. The study flag
     * is set before showing. With no slide image the dialog opens directly; otherwise the image is
     * preloaded and EventStoryLoadCallback opens the dialog or cleans up.
     */
    public static void showEventStory(final JSONObject payload, final Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // These two flags drive the finally block: it releases the session unless the dialog
            // opened directly, and it clears the study flag only if this call set it.
            boolean shouldClearStudyShownOnDismiss = false;
            boolean shouldOpenDialog = false;
            // A null payload ends the session here, before the try, so the finally block is never
            // entered for it.
            if (payload == null) {
                AppStateManager.getInstance().endSession();
                return;
            }
            try {
                try {
                    StoriesData stories = new StoriesData(payload);
                    // Returns inside the try still pass through the finally block, which ends the
                    // session.
                    if (!stories.hasRequiredData) {
                        DebugHelper.log("Event story not shown: storiesData or storySettings missing");
                        return;
                    }
                    Story story = stories.stories.get(0);
                    // A story without an id, or with null or empty slides, is dropped.
                    if (story.storyId == null || story.slides == null || story.slides.isEmpty()) {
                        return;
                    }
                    Activity currentActivity = Track.getCurrentActivity(context);
                    // The dialog needs a FragmentActivity. A missing activity, a shown study or a
                    // disabled Plotline stops here.
                    if (!(currentActivity instanceof FragmentActivity && !Plotline.getInstance().getStudyShown() && !Plotline.getInstance().getShouldDisablePlotline())) {
                        DebugHelper.log("Event story not shown: no activity or active campaign");
                        return;
                    }
                    DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, Params.of("storyId", story.storyId));
                    List<Story> singletonList = new ArrayList<>();
                    singletonList.add(story);
                    int validSlideIndex = story.validSlideIndex(payload.optInt("slideIndex", 0));
                    final String slideImageUrl = story.getSlideImageUrl(validSlideIndex);
                    // The same session-ending runnable is handed to the dialog on both paths.
                    final Runnable runnable = () -> AppStateManager.getInstance().endSession();
                    Plotline.getInstance().setStudyShown(true);
                    shouldClearStudyShownOnDismiss = true;
                    if (slideImageUrl == null) {
                        shouldOpenDialog = true;
                        // Opening directly sets shouldOpenDialog, which stops the finally block
                        // from clearing the flag and ending the session. Track::clearStudyShown
                        // clears the flag when the dialog is dismissed.
                        StoriesAdapter.openStoryDialogWithCallbacks(currentActivity, singletonList, stories.settings, 0, validSlideIndex, runnable, Track::clearStudyShown);
                    } else {
                        List<String> imageUrls = new ArrayList<>();
                        imageUrls.add(slideImageUrl);
                        // The application context is used for the image load, while the callback
                        // keeps the activity to open the dialog later.
                        ResourceLoader.loadImages(currentActivity.getApplicationContext(), imageUrls, new EventStoryLoadCallback(currentActivity, singletonList, stories, validSlideIndex, runnable, story));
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

    public static void trackEvent(final String eventName) {
        // Same as the three-argument form with null properties and null context.
        trackEvent(eventName, null, null);
    }

    public static void trackEvent(final String eventName, final JSONObject properties) {
        // Same as the three-argument form with a null context, so the study and story paths use
        // the resumed activity.
        trackEvent(eventName, properties, null);
    }

    /**
     * Called by EventStoryLoadCallback on dismissal, on failure and when the activity is unusable.
     * It only clears the study flag.
     */
    public static void onDismissed() {
        clearStudyShown();
    }
}
