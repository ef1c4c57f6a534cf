/*
 * Receives a study fetch and passes the whole parsed JSON response, not a data field, to the
 * config callback. Both outcomes first clear the shown-study flag when concurrent triggers are not
 * allowed, so a finished fetch leaves no study marked as shown.
 */
package so.plotline.insights.Network;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class StudyFetchCallback implements Callback<ResponseBody> {
  public final ConfigCallback callback;

  public StudyFetchCallback(ConfigCallback configCallback) {
    this.callback = configCallback;
  }

  @Override
  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    if (!Plotline.getInstance().getShouldAllowConcurrentTriggers()) {
      Plotline.getInstance().setStudyShown(false);
    }
    // Retrofit gives error statuses a null body, so they end here and the callback is not called.
    if (response.body() == null) return;

    try {
      String respString = response.body().string();
      JSONObject resp = new JSONObject(respString);

      // Read and parse errors are only logged; the callback is not called for them.
      callback.onComplete(resp);
    } catch (IOException e) {
      DebugHelper.logException(e);
    } catch (JSONException e) {
      DebugHelper.logException(e);
    }
  }

  @Override
  public void onFailure(Call<ResponseBody> call, Throwable t) {
    if (!Plotline.getInstance().getShouldAllowConcurrentTriggers()) {
      Plotline.getInstance().setStudyShown(false);
    }
  }
}
