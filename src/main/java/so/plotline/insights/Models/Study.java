/*
 * Parses a survey entry into a Campaign subtype of type "STUDY", with its id from "studyId" held
 * in storyId, and its trigger events and user filters read from required arrays.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.DebugHelper;

public class Study extends Campaign {
    public Study(JSONObject studyData) {
        super(studyData);
        try {
            this.type = "STUDY";
            // Keys are read in this order: triggerEvents, userFilters, studyId. A missing one is
            // logged, and it and every field after it keep whatever the Campaign constructor left.
            triggerEvents = Analytics.toStringList(studyData.getJSONArray("triggerEvents"));
            userFilters = FilterCondition.listFromJson(studyData.getJSONArray("userFilters"));
            storyId = studyData.getString("studyId");
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
