/*
 * Turns a poll response into its JSON data object off the main thread, then reports the result on
 * the main thread through the owning PollInitCallback's callback. doInBackground returns null for
 * every unusable answer, and onPostExecute sends null to onFailure and anything else to onSuccess.
 */
package so.plotline.insights.Network;

import android.os.AsyncTask;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

import so.plotline.insights.Helpers.DebugHelper;

public class PollDataTask extends AsyncTask<Void, Void, JSONObject> {
  public final PollInitCallback owner;
  public final Response<ResponseBody> response;

  public PollDataTask(PollInitCallback pollInitCallback, Response<ResponseBody> response) {
    this.owner = pollInitCallback;
    this.response = response;
  }

  @Override
  public JSONObject doInBackground(Void... voids) {
    // Should return `null` in failure case
    try {
      if (response.body() == null) return null;

      String respString = response.body().string();
      JSONObject data = new JSONObject(respString).getJSONObject("data");
      // For example, {"data":{}} has length 0 and a data object holding patchString has that key,
      // so both return null and end in onFailure.
      if (data.has("patchString") || data.length() == 0) return null;
      return data;
    } catch(Exception e) {
      DebugHelper.logException(e);
      return null;
    }
  }

  @Override
  public void onPostExecute(JSONObject result) {
    if (result == null) {
      owner.callback.onFailure();
    } else {
      owner.callback.onSuccess(result);
    }
  }
}
