/*
 * Receives a JSON answer, such as the fetched config's data object.
 */
package so.plotline.insights.Network;

import org.json.JSONObject;

public interface ConfigCallback {
    void onComplete(JSONObject data);
}
