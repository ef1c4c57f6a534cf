package so.plotline.insights.Network;

import org.json.JSONObject;

/** The answer to a backend call: the whole response on success, nothing on failure. */
public interface ResponseCallback {
    void onSuccess(JSONObject response);

    void onFailure();
}
