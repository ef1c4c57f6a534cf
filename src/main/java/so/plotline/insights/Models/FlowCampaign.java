package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import so.plotline.insights.Helpers.Analytics;

/**
 * A flow that events can trigger. Its id comes from "flowId" and is stored in storyId. A flow with
 * target screens or an element selector is shown on that screen or element, not by events alone.
 */
public class FlowCampaign extends Campaign {
    public List<String> targetScreens = new ArrayList<>();
    public JSONObject elementSelector = null;
    /** The journey this flow is a step of, or "". */
    public String journeyId = "";

    public FlowCampaign(JSONObject flowData) {
        super(flowData);
        this.type = "FLOW";
        this.storyId = flowData.optString("flowId", "");
        this.journeyId = flowData.optString("journeyId", "");
        this.targetScreens = Analytics.toStringList(flowData.optJSONArray("targetScreens"));
        this.elementSelector = flowData.optJSONObject("elementSelector");
    }

    /** Bound to target screens or to an element: the element search starts it, not its events. */
    public boolean isPlaceBound() {
        return !targetScreens.isEmpty() || ClientElementSelector.isValid(elementSelector);
    }
}
