package so.plotline.insights.Models;

import org.json.JSONObject;

/** The "animationSettings" of a layout. colorMode "DARKEN" darkens the glow; anything else lightens it. */
public class AnimationSettings {
    public String colorMode = "";

    public AnimationSettings() {
    }

    public AnimationSettings(JSONObject settings) {
        colorMode = settings.optString("colorMode", colorMode);
    }
}
