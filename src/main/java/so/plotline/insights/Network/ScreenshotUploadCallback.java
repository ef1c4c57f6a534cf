/*
 * Handles the first step of a screenshot upload. The response carries a data object with a target
 * url, and the file at filePath is then sent to that url as an image body. The upload's outcome
 * and the config callback are left to ScreenshotUploadResponseCallback, which receives this object
 * and the data. Every path that stops early, including a transport failure, runs
 * ScreenshotUploadTask with the same path.
 */
package so.plotline.insights.Network;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Tasks.ScreenshotUploadTask;

public class ScreenshotUploadCallback implements Callback<ResponseBody> {
  public final ConfigCallback callback;

  public final String filePath;

  public ScreenshotUploadCallback(String filePath, ConfigCallback configCallback) {
    this.filePath = filePath;
    this.callback = configCallback;
  }

  @Override
  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    // An empty body (an error answer) ends the flow with the file task and no callback.
    if (response.body() == null) {
      new ScreenshotUploadTask(filePath).execute();
      return;
    }

    try {
      // An IOException from reading the body is handled the same way as a parse error below.
      String respString = response.body().string();
      // The JSON data object must hold a url string, else a JSONException stops the upload and
      // the file task runs.
      JSONObject resp = new JSONObject(respString).getJSONObject("data");

      UploadApi uploadApi = RetrofitProvider.getRetrofit().create(UploadApi.class);
      File file = new File(filePath);
      // The request body reads the file only when the upload is written, so a missing file
      // surfaces in the upload call's onFailure and not here.
      RequestBody imageBody = RequestBody.create(MediaType.parse("image/*"), file);
      Call<ResponseBody> uploadCall = uploadApi.upload(resp.getString("url"), imageBody);
      uploadCall.enqueue(new ScreenshotUploadResponseCallback(this, resp));
    } catch (JSONException e) {
      DebugHelper.logException(e);
      new ScreenshotUploadTask(filePath).execute();
    } catch (IOException e) {
      DebugHelper.logException(e);
      new ScreenshotUploadTask(filePath).execute();
    }
  }

  @Override
  public void onFailure(Call<ResponseBody> call, Throwable t) {
    new ScreenshotUploadTask(filePath).execute();
  }
}
