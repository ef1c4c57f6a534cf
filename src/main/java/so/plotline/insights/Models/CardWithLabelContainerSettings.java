package so.plotline.insights.Models;

import org.json.JSONObject;

/** The "cardWithLabelContainerSettings" of a layout. No member is read yet, so nothing is parsed. */
public class CardWithLabelContainerSettings {
    public CardWithLabelContainerSettings() {
    }

    public CardWithLabelContainerSettings(JSONObject settings) {
    }
}
