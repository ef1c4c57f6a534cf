package so.plotline.insights.Network;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import so.plotline.insights.Database.InitData;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Plotline;

/** The library's calls to its backend. */
public class ApiClient {
    /** The answer to a step-content request: the step data, and whether the step was aborted. */
    public interface ResponseCallback {
        void onResult(JSONObject stepData, boolean aborted);
    }

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static Call<ResponseBody> post(String path, Object body) {
        return RetrofitProvider.api().post(path, RequestBody.create(JSON, String.valueOf(body)));
    }

    /** Logs the call and ignores its answer. */
    public static void postQuietly(String path, Object body) {
        postQuietly(path, body, null);
    }

    /** Logs a failed call; runs onAccepted, when given, once the backend accepted the call. */
    public static void postQuietly(String path, Object body, Runnable onAccepted) {
        post(path, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) logApiFailure(path, "HTTP " + response.code());
                else if (onAccepted != null) onAccepted.run();
                if (response.body() != null) response.body().close();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                logApiFailure(path, String.valueOf(t));
            }
        });
    }

    /**
     * Asks for the config on the calling (background) thread and hands its "data" object on; a
     * config that carries a "ttl" is kept in the cache for that many milliseconds. Nothing is
     * handed on when the call fails.
     */
    public static void fetchConfig(ConfigCallback callback) {
        try {
            Plotline plotline = Plotline.getInstance();
            JSONObject body = new JSONObject()
                    .put("userId", plotline.getUserId())
                    .put("appVersion", plotline.getDefaultAttributes().getAppVersion())
                    .put("sdkVersion", plotline.getDefaultAttributes().getSdkVersion());
            Response<ResponseBody> response = post("v1/sdk/init", body).execute();
            if (!response.isSuccessful() || response.body() == null) {
                logApiFailure("init", "HTTP " + response.code());
                return;
            }
            JSONObject data = new JSONObject(response.body().string()).getJSONObject("data");
            callback.onComplete(data);
            UserDatabase db = plotline.getDb();
            if (db != null && data.optLong("ttl", 0) > 0) {
                InitData cached = new InitData();
                cached.initData = data.toString();
                cached.lastInitTime = System.currentTimeMillis();
                cached.ttl = data.getLong("ttl");
                db.getInitDataDao().deleteAll();
                db.getInitDataDao().insert(cached);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void fetchWidgets(so.plotline.insights.Network.ResponseCallback callback) {
        try {
            post("v1/sdk/widgets", new JSONObject().put("userId", Plotline.getInstance().getUserId()))
                    .enqueue(new PollInitCallback(callback));
        } catch (Exception e) {
            DebugHelper.logException(e);
            callback.onFailure();
        }
    }

    /**
     * Asks the step's content URL (absolute) for the step's layout; the answer comes back as
     * (stepData, aborted) through WidgetContentCallback, (null, false) on any failure.
     */
    public static void fetchStepContent(FlowStep step, String url, ResponseCallback callback) {
        try {
            post(url, new JSONObject().put("stepId", step.stepId)).enqueue(new WidgetContentCallback(callback));
        } catch (Exception e) {
            DebugHelper.logException(e);
            callback.onResult(null, false);
        }
    }

    /** Registers new attribute keys; they count as known from then on. */
    public static void registerAttributes(JSONArray keys) {
        List<String> known = Plotline.getInstance().getAttributes();
        for (int i = 0; i < keys.length(); i++) known.add(keys.optString(i));
        postQuietly("v1/sdk/attributes/register", keys);
    }

    /** A story event: "show" for each slide shown, "click" with the action's name. */
    public static void trackStoryEvent(String storyId, String slideId, String eventType, String actionName, boolean lastSlide) {
        try {
            postQuietly("v1/sdk/story/event", new JSONObject().put("storyId", storyId).put("slideId", slideId)
                    .put("eventType", eventType).put("actionName", actionName).put("lastSlide", lastSlide));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void logApiFailure(String apiName, String message) {
        DebugHelper.log("API " + apiName + " failed: " + message);
    }
}
