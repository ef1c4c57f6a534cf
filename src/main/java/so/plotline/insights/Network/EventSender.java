package so.plotline.insights.Network;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Plotline;

/** Sends tracked events to the backend. */
public class EventSender {
    /** Posts a batch of events; the callback, when given, gets the whole answer. */
    public static void send(JSONArray events, ResponseCallback callback) {
        ApiClient.post("v1/sdk/events", events).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject answer = null;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        answer = new JSONObject(response.body().string());
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                if (callback == null) return;
                if (answer != null) callback.onSuccess(answer);
                else callback.onFailure();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ApiClient.logApiFailure("events", String.valueOf(t));
                if (callback != null) callback.onFailure();
            }
        });
    }

    /** The configured metric events, sent at once: the same post as {@link #send}. */
    public static void sendMetricEvents(JSONArray events, ResponseCallback callback) {
        send(events, callback);
    }

    /**
     * Registers a new event name with its property keys; it counts as known from then on.
     * values (example values by key) and source (where the name comes from) are sent when given.
     */
    public static void registerEvent(String eventName, List<String> keys, JSONObject values, String source) {
        try {
            Plotline.getInstance().getEvents().add(eventName);
            JSONObject body = new JSONObject().put("eventName", eventName).put("properties", new JSONArray(keys));
            if (values != null) body.put("values", values);
            if (source != null) body.put("source", source);
            ApiClient.postQuietly("v1/sdk/events/register", body);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Asks the backend which of the campaigns the event triggers. The body carries the event and
     * the campaigns' ids and types (stories also as "storyIds"); the whole answer goes to the
     * callback through StudyFetchCallback.
     */
    public static void requestCampaignTrigger(List<Campaign> campaigns, String eventName, JSONObject props, ConfigCallback callback) {
        try {
            JSONArray requested = new JSONArray();
            for (Campaign campaign : campaigns) {
                requested.put(new JSONObject().put("campaignId", campaign.storyId).put("campaignType", campaign.type));
            }
            JSONObject body = new JSONObject().put("eventName", eventName).put("campaigns", requested);
            if (props != null) body.put("properties", props);
            Campaign.addStoryIds(body, campaigns);
            ApiClient.post("v1/sdk/campaign/trigger", body).enqueue(new StudyFetchCallback(callback));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** A widget event ("show", "click", "videoWatched"); the answer is not read. */
    public static void sendEvent(String widgetId, String stepId, FlowStep step, String widgetKey, String eventType, String value,
            boolean isDismiss, String deepLink, String effect, String target, JSONObject spec) {
        try {
            JSONObject body = new JSONObject().put("widgetId", widgetId).put("stepId", stepId).put("widgetKey", widgetKey)
                    .put("eventType", eventType).put("value", value).put("isDismiss", isDismiss).put("deepLink", deepLink)
                    .put("effect", effect).put("target", target);
            if (step != null && Plotline.getInstance().shouldSendStepTypeInEvents) body.put("stepType", step.type);
            if (spec != null) body.put("specHash", spec.optString("specHash", null));
            ApiClient.postQuietly("v1/sdk/widget/event", body);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void sendEvent(String widgetId, String stepId, FlowStep step, String widgetKey, String eventType, String value,
            boolean isDismiss, String deepLink, String effect, String target) {
        sendEvent(widgetId, stepId, step, widgetKey, eventType, value, isDismiss, deepLink, effect, target, null);
    }
}
