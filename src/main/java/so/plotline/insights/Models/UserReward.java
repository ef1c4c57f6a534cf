/*
 * Holds a reward's id and revealed flag; if revealed is missing or not a boolean, the exception is
 * ignored and both fields keep their defaults.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class UserReward {

    public String userRewardId = "";
    public boolean revealed = false;

    public UserReward() {
    }

    public UserReward(JSONObject reward) {
        try {
            this.revealed = reward.getBoolean("revealed");
            this.userRewardId = reward.getString("userRewardId");
        } catch (JSONException ignored) {
        }
    }

}
