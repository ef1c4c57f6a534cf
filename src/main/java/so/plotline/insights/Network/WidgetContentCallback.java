/*
 * Resolves widget content from an API answer and reports it as a step-data object plus an abort
 * flag. Each path ends in onResult, which gets (null, false) for a missing body, a non-200 status,
 * a missing data object, a parse error or a transport failure.
 */
package so.plotline.insights.Network;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Helpers.DebugHelper;

public class WidgetContentCallback implements Callback<ResponseBody> {
  public final ApiClient.ResponseCallback callback;

  public WidgetContentCallback(ApiClient.ResponseCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    try {
      if (response.body() == null) {
        callback.onResult(null, false);
        return;
      }
      String respString = response.body().string();
      JSONObject resp = new JSONObject(respString);

      // The status is read from the JSON body, not from the HTTP code; a missing field gives 0 and
      // so counts as a failure.
      int statusCode = resp.optInt("statusCode", 0);
      if (statusCode != HttpURLConnection.HTTP_OK) {
        callback.onResult(null, false);
        return;
      }

      JSONObject data = resp.optJSONObject("data");
      if (data == null) {
        callback.onResult(null, false);
        return;
      }

      boolean isAbort = data.optBoolean("aborted", false);
      // stepData may be absent: {"statusCode":200,"data":{"aborted":true}} gives onResult(null,
      // true).
      JSONObject stepData = data.optJSONObject("stepData");
      callback.onResult(stepData, isAbort);
    } catch (Exception e) {
      DebugHelper.logException(e);
      callback.onResult(null, false);
    }
  }

  @Override
  public void onFailure(Call<ResponseBody> call, Throwable t) {
    if (t != null) ApiClient.logApiFailure("Resolve Widget Content API", t.toString());
    callback.onResult(null, false);
  }
}
