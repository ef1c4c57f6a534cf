package so.plotline.insights;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Tasks.SessionRecorder;

/** App-wide state of the library (one instance). */
public class AppStateManager {
    private static volatile AppStateManager instance;

    public static AppStateManager getInstance() {
        if (instance == null) {
            synchronized (AppStateManager.class) {
                if (instance == null) instance = new AppStateManager();
            }
        }
        return instance;
    }

    /**
     * Decides from the config's pageCaptureUsers whether this user's pages are captured, and hands
     * the decision to the session recorder. Shape: {"enabled": true, "userIds": ["u1", "u2"]}.
     * "enabled": false captures nobody; with "userIds", only the users listed are captured; a
     * missing key counts as no limit, so an empty object captures everyone.
     */
    public static void syncPageCaptureUsers(String userId) {
        JSONObject rule = Plotline.getInstance().getPageCaptureUsers();
        boolean captured = true;
        if (rule != null) {
            captured = rule.optBoolean("enabled", true);
            JSONArray userIds = rule.optJSONArray("userIds");
            if (captured && userIds != null) {
                captured = false;
                for (int i = 0; i < userIds.length(); i++) {
                    if (userIds.optString(i).equals(userId)) captured = true;
                }
            }
        }
        SessionRecorder.getInstance().userPagesCaptured = captured;
    }
}
