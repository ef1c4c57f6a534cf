package so.plotline.insights.Models;

import org.json.JSONObject;

/** The "lottieSettings" of a layout. No member is read yet, so nothing is parsed. */
public class LottieSettings {
    public LottieSettings() {
    }

    public LottieSettings(JSONObject settings) {
    }
}
