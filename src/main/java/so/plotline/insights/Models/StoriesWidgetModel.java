package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Plotline;

/**
 * One stored widget of an element, as the backend sends it: a DEFAULT widget holds one step
 * ("widgetStep" with its "layout"), a STORIES widget holds "storiesData" and "storySettings" (in
 * its "storyData" object or at its top level, as StoryOpenTask reads them).
 */
public class StoriesWidgetModel {
    public JSONObject widgetJson;
    public String clientElementId = "";
    public String widgetId = "";
    public String widgetKey = "";
    public String journeyId = null;
    /** "DEFAULT" when absent, so a widget without a type shows its step. */
    public String type = "DEFAULT";
    public String renderMode = "";
    /** The widget's step, or null when it has none; its elementId is the widget's element. */
    public FlowStep step = null;
    public StoriesData storiesData;
    public WidgetConfig config;
    public JSONObject spec = null;
    /** The loader URL shown while the widget loads: the element's preloaded loader, or "". */
    public String preloadedLoaderUrl = "";
    public String contentHash = null;
    public boolean keepAlive = false;
    public boolean refreshEnabled = false;
    public int refreshIntervalMs = 0;
    /** The widget's height in dp (0 when not given). */
    public double scale = 0;

    public StoriesWidgetModel(JSONObject widget) {
        widgetJson = widget;
        clientElementId = widget.optString("clientElementId", clientElementId);
        widgetId = widget.optString("widgetId", widgetId);
        widgetKey = widget.optString("widgetKey", widgetKey);
        journeyId = widget.isNull("journeyId") ? null : widget.optString("journeyId");
        type = widget.optString("type", type);
        renderMode = widget.optString("renderMode", renderMode);
        JSONObject widgetStep = widget.optJSONObject("widgetStep");
        if (widgetStep != null) {
            step = new FlowStep(widgetStep);
            step.elementId = clientElementId;
            if (step.type.isEmpty()) step.type = "WIDGET";
            if (widgetStep.has("scale")) step.scale = widgetStep.optDouble("scale");
        }
        JSONObject payload = widget.optJSONObject("storyData");
        storiesData = new StoriesData(payload != null ? payload : widget);
        config = new WidgetConfig(widget.optJSONObject("config"));
        spec = widget.optJSONObject("spec");
        String loaderUrl = Plotline.getInstance().getPreloadedLoaderUrls().get(clientElementId);
        preloadedLoaderUrl = loaderUrl == null ? "" : loaderUrl;
        contentHash = widget.isNull("contentHash") ? null : widget.optString("contentHash");
        keepAlive = widget.optBoolean("keepAlive", keepAlive);
        refreshEnabled = widget.optBoolean("refreshEnabled", refreshEnabled);
        refreshIntervalMs = widget.optInt("refreshIntervalMs", refreshIntervalMs);
        scale = widget.optDouble("scale", scale);
    }
}
