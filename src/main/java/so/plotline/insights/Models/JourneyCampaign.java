package so.plotline.insights.Models;

import org.json.JSONObject;

/** A journey that events can trigger. Its id comes from "journeyId" and is stored in storyId. */
public class JourneyCampaign extends Campaign {
    public JourneyCampaign(JSONObject journeyData) {
        super(journeyData);
        this.type = "JOURNEY";
        this.storyId = journeyData.optString("journeyId", "");
    }
}
