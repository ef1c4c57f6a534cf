/*
 * Ends a screenshot upload. Whatever the outcome, it first runs ScreenshotUploadTask with the
 * owner's file path, then either passes the data to the owner's config callback or logs the
 * failure through ApiClient.
 */
package so.plotline.insights.Network;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Tasks.ScreenshotUploadTask;

public class ScreenshotUploadResponseCallback implements Callback<ResponseBody> {
  public final ScreenshotUploadCallback owner;
  /**
   * Holds the data object from the first step, passed unchanged to onComplete; it holds at least
   * the url the upload was sent to.
   */
  public final JSONObject data;

  public ScreenshotUploadResponseCallback(ScreenshotUploadCallback uploadCallback, JSONObject data) {
    this.owner = uploadCallback;
    this.data = data;
  }

  @Override
  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    new ScreenshotUploadTask(owner.filePath).execute();
    // Config completion fires only after a successful response, never on failure.
    if (response.isSuccessful()) owner.callback.onComplete(data);
    else ApiClient.logApiFailure("Screenshot Image Upload", String.valueOf(response.code()));
  }

  @Override
  public void onFailure(Call<ResponseBody> call, Throwable t) {
    // A failed upload call still runs the task before logging, as onResponse does.
    new ScreenshotUploadTask(owner.filePath).execute();
    ApiClient.logApiFailure("Screenshot Image Upload", t.toString());
  }
}
