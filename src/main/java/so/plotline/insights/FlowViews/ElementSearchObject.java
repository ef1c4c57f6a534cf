package so.plotline.insights.FlowViews;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/** An element a flow anchors to: the page (clientFragmentId, a web page's hostname) and the element's id there. */
public class ElementSearchObject {
    public String clientFragmentId = "";
    public String clientElementId = "";

    public ElementSearchObject(JSONObject json) {
        clientFragmentId = json.optString("clientFragmentId", "");
        clientElementId = json.optString("clientElementId", "");
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("clientFragmentId", clientFragmentId).put("clientElementId", clientElementId);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        return json;
    }
}
