package so.plotline.insights.Models;

import org.json.JSONObject;

/** The carousel settings and background of an element whose widgets are shown as one group. */
public class GroupableWidget {
    public GroupSettings settings;
    public String bgColor = "";

    /** From the config's groupableWidgets entry: {settings, bgColor}; no settings, not valid. */
    public GroupableWidget(JSONObject widget) {
        JSONObject groupSettings = widget.optJSONObject("settings");
        if (groupSettings != null) settings = new GroupSettings(groupSettings);
        bgColor = widget.optString("bgColor", bgColor);
    }

    public boolean valid() {
        return settings != null;
    }
}
