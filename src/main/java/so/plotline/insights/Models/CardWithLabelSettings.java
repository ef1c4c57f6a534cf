package so.plotline.insights.Models;

import org.json.JSONObject;

/** The "cardWithLabelSettings" of a layout. No member is read yet, so nothing is parsed. */
public class CardWithLabelSettings {
    public CardWithLabelSettings() {
    }

    public CardWithLabelSettings(JSONObject settings) {
    }
}
