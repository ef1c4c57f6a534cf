package so.plotline.insights.Models;

import org.json.JSONObject;

/** A grid of steps: perRow cells a row, spacings in dp. */
public class GridSettings {
    public int mode = 0;
    public int perRow = 1;
    public float horizontalSpacing = 0;
    public float verticalSpacing = 0;

    public GridSettings() {
    }

    /** perRow below 1 keeps 1, since it divides the step count. */
    public GridSettings(JSONObject settings) {
        mode = settings.optInt("mode", mode);
        perRow = Math.max(1, settings.optInt("perRow", perRow));
        horizontalSpacing = (float) settings.optDouble("horizontalSpacing", horizontalSpacing);
        verticalSpacing = (float) settings.optDouble("verticalSpacing", verticalSpacing);
    }
}
