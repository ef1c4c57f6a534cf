package so.plotline.insights.Models;

import org.json.JSONObject;

/** How a widget grows in: animated to its height when preloadEnabled, once per element when animateOnce. */
public class WidgetConfig {
    public boolean preloadEnabled = false;
    public boolean animateOnce = true;
    /** "EXPAND_AND_FADE" also fades the content in; never null. */
    public String animationType = "";

    /** A null config keeps the defaults. */
    public WidgetConfig(JSONObject config) {
        if (config == null) return;
        preloadEnabled = config.optBoolean("preloadEnabled", preloadEnabled);
        animateOnce = config.optBoolean("animateOnce", animateOnce);
        animationType = config.optString("animationType", animationType);
    }
}
