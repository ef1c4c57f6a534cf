package so.plotline.insights.Network;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import so.plotline.insights.Helpers.DebugHelper;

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
}
