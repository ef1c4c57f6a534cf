package so.plotline.insights.Models;

import org.json.JSONObject;

/** The "floaterSettings" of a layout. No member is read yet, so nothing is parsed. */
public class FloaterSettings {
    public FloaterSettings() {
    }

    public FloaterSettings(JSONObject settings) {
    }
}
