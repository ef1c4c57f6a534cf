package so.plotline.insights.Models;

import org.json.JSONObject;

/** The on-screen element a flow is bound to, as the config gives it. */
public class ClientElementSelector {
    /** A selector counts only when it is an object with at least one key. */
    public static boolean isValid(JSONObject selector) {
        return selector != null && selector.length() > 0;
    }
}
