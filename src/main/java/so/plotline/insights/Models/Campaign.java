/*
 * Builds a campaign from a JSON story object and offers two list-level helpers. One adds the ids
 * of STORY campaigns to a request body. The other passes a campaign list to an EligibilityTask run
 * through TaskExecutor, with results delivered to the given callback.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EligibilityCallback;
import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskExecutor;

public class Campaign {
    public String storyId = "";
    public List<String> triggerEvents = new ArrayList<>();
    /**
     * Has no initializer, so it stays null when the JSON lacks userFilters.
     */
    public List<FilterCondition> userFilters;
    public List<String> userAttributes = new ArrayList<>();
    public JSONObject eventAttributes = new JSONObject();
    public String type = "";
    public JSONObject labels = null;
    public Boolean shouldIgnoreFreqCap = false;
    public LoaderSettings loaderSettings = new LoaderSettings();
    /**
     * A HashSet, so repeated dismiss events collapse into one entry and their JSON order is not
     * kept.
     */
    public Set<String> dismissEvents = new HashSet<String>();
    public String triggerSource = "FE";

    public Campaign(JSONObject storyObject) {
        try {
            if (storyObject.has("triggerEvents")) {
                this.triggerEvents = Analytics.toStringList(storyObject.getJSONArray("triggerEvents"));
            }
            if (storyObject.has("userFilters")) {
                this.userFilters = FilterCondition.listFromJson(storyObject.getJSONArray("userFilters"));
            }
            if (storyObject.has("userAttributes")) {
                this.userAttributes = Analytics.toStringList(storyObject.getJSONArray("userAttributes"));
            }
            if (storyObject.has("eventAttributes")) {
                this.eventAttributes = storyObject.getJSONObject("eventAttributes");
            }
            this.shouldIgnoreFreqCap = storyObject.optBoolean("shouldIgnoreFreqCap", false);
            if (storyObject.has("loaderSettings")) {
                this.loaderSettings = new LoaderSettings(storyObject.getJSONObject("loaderSettings"));
            }
            this.labels = storyObject.optJSONObject("labels");
            this.triggerSource = storyObject.optString("triggerSource", "FE");
            // Read last and required: if dismissEvents is missing, the exception is logged and
            // every field assigned above keeps its parsed value.
            JSONArray dismissEventsArray = storyObject.getJSONArray("dismissEvents");
            int i = 0;
            while (i < dismissEventsArray.length()) {
                this.dismissEvents.add(dismissEventsArray.getString(i));
                i++;
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Leaves body untouched when event stories are disabled or no campaign has type STORY.
     * Otherwise it writes ids in list order, keeping duplicates; for types STORY, SURVEY, STORY
     * the array holds two ids.
     */
    public static void addStoryIds(JSONObject body, List<Campaign> stories) throws JSONException {
        if (Plotline.getInstance().getShouldDisableEventStories()) return;
        JSONArray storyIds = new JSONArray();
        for (Campaign campaign: stories) {
            if ("STORY".equals(campaign.type)) storyIds.put(campaign.storyId);
        }
        if (storyIds.length() > 0) body.put("storyIds", storyIds);
    }

    /**
     * Returns nothing; eligibility results reach the caller only through the callback.
     */
    public static void checkEligibility(List<Campaign> campaigns, EligibilityCallback eligibilityCallback) {
        TaskExecutor.execute(new EligibilityTask(campaigns, eligibilityCallback));
    }
}
