/*
 * Receives the init poll's Retrofit result and passes each HTTP response to a PollDataTask, which
 * reports to the stored ResponseCallback; transport failures go straight to onFailure.
 */
package so.plotline.insights.Network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Tasks.TaskExecutor;

public class PollInitCallback implements Callback<ResponseBody> {
  public final ResponseCallback callback;

  public PollInitCallback(ResponseCallback pollCallback) {
    this.callback = pollCallback;
  }

  @Override
  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    // Retrofit gives non-2xx responses a null body, so those also end in onFailure inside the
    // task.
    TaskExecutor.execute(new PollDataTask(this, response));
  }

  @Override
  public void onFailure(Call<ResponseBody> call, Throwable t) {
    if (t != null) DebugHelper.log("Init poll failed: " + t);
    callback.onFailure();
  }
}
