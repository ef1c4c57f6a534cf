/*
 * Holds one user interaction read from a JSON object, with parse failures logged rather than
 * thrown.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Action {
    public String action = "";
    public String effect = "";
    public String target = "";
    public String platform = "";
    /**
     * Left null when the key is absent, so callers can tell unset from false; isDismiss follows
     * the same rule.
     */
    public Boolean requireDismiss = null;
    public Boolean isDismiss = null;
    public boolean isSwipeDisabled = false;

    public Action(JSONObject actionObject) {
        // Keys are read in order, so a missing target keeps the action and effect already read but
        // leaves target, platform and every later flag at its default.
        try {
            this.action = actionObject.getString("action");
            this.effect = actionObject.getString("effect");
            this.target = actionObject.getString("target");
            this.platform = actionObject.getString("platform");
            if (actionObject.has("requireDismiss")) {
                this.requireDismiss = actionObject.getBoolean("requireDismiss");
            }
            if (actionObject.has("isDismiss")) {
                this.isDismiss = actionObject.getBoolean("isDismiss");
            }
            this.isSwipeDisabled = actionObject.optBoolean("isSwipeDisabled", false);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    public Action() {

    }
}
