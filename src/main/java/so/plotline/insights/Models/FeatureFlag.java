/*
 * Parses one feature-flag entry into a Campaign subtype whose type is "FEATURE_FLAG", with the
 * flag id held in storyId. It also serializes a subset of its fields back to JSON, and toString
 * prints that JSON. FeatureFlagStore rebuilds these objects from saved JSON to answer whether a
 * flag is enabled, which variant applies and what payload it carries. Parsing stops at the first
 * missing required key, and every field not yet reached keeps its declared default.
 */
package so.plotline.insights.Models;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class FeatureFlag extends Campaign {

    public Boolean inTargetGroup = false;
    public String key = "";
    public String experimentType = "";
    public String variantId = "";
    public String payload = "";
    public Boolean isTestUser = false;

    public FeatureFlag(JSONObject featureFlagData) {
        super(featureFlagData);
        try {
            this.type = "FEATURE_FLAG";
            // "featureFlagId" is required, so an empty object such as "{}" throws here and
            // inTargetGroup stays false; that is how an unknown flag reads as disabled.
            storyId = featureFlagData.getString("featureFlagId");
            experimentType = featureFlagData.optString("experimentType", experimentType);
            inTargetGroup = featureFlagData.optBoolean("inTargetGroup", false);
            payload = featureFlagData.optString("payload", "");
            variantId = featureFlagData.optString("variantId", "");
            key = featureFlagData.optString("key", "");
            // "userFilters" is required and comes after the optional keys, so input without it
            // still fills key, variantId and payload and only leaves isTestUser at false.
            userFilters = FilterCondition.listFromJson(featureFlagData.getJSONArray("userFilters"));
            isTestUser = featureFlagData.optBoolean("isTestUser", false);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Writes six keys; isTestUser and userFilters are left out, so feeding this output back into
     * the constructor throws at "userFilters" and isTestUser comes back false.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("inTargetGroup", inTargetGroup);
            json.put("featureFlagId", storyId);
            json.put("experimentType", experimentType);
            json.put("variantId", variantId);
            json.put("payload", payload);
        } catch (JSONException ignored) {

        }
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return toJson().toString();
    }
}
