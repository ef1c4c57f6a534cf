package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One step of a flow, a widget or a story slide: its id, its layout (and that layout's JSON), the
 * remote content and audio it needs, and the liquid attributes its texts fill in.
 */
public class FlowStep {
    public String stepId = "";
    public String type = "";
    public Layout layout = null;
    public JSONObject layoutJson = null;
    /** A layout JSON chosen for this step over the widget's own one, or null. */
    public JSONObject selectedLayout = null;
    public boolean hasRemoteContent = false;
    public String contentUrl = "";
    public String audioUrl = "";
    public boolean audioPending = false;
    /** The attribute keys the step's texts use, and their values once fetched. */
    public List<String> liquidAttributes = new ArrayList<>();
    public Map<String, String> liquidAttributeValues = new HashMap<>();
    public Slide storySlide = null;
    public boolean shouldEnableCardBasedTiles = false;
    /** Size of the step against its group's, or null when not given. */
    public Double scale = null;
    public String elementId = null;

    public FlowStep() {
    }

    /** The id is read from "stepId", or "id" when that is absent. */
    public FlowStep(JSONObject step) {
        stepId = step.optString("stepId", step.optString("id", ""));
        type = step.optString("type", type);
        layoutJson = step.optJSONObject("layout");
        if (layoutJson != null) layout = new Layout(layoutJson);
        hasRemoteContent = step.optBoolean("hasRemoteContent", false);
        contentUrl = step.optString("contentUrl", contentUrl);
        audioUrl = step.optString("audioUrl", audioUrl);
    }
}
