package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * The "animationSettings" of a layout: animationType names the press animation ("GLOW"); colorMode
 * "DARKEN" darkens the glow, anything else lightens it.
 */
public class AnimationSettings {
    public String animationType = "";
    public String colorMode = "";

    public AnimationSettings() {
    }

    public AnimationSettings(JSONObject settings) {
        animationType = settings.optString("animationType", animationType);
        colorMode = settings.optString("colorMode", colorMode);
    }
}
