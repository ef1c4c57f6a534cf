/*
 * Reads a tab bar configuration: the tab list, the initially selected id, styles for the selected,
 * unselected and empty states, and the unread-dot color and empty-state text.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryTabs {

    public static class Tab {
        public String id = "";
        public String label = "";
    }

    public List<Tab> tabs = new ArrayList<>();
    public String selectedTabId = "all";
    public Styles selectedStyles = new Styles();
    public Styles unselectedStyles = new Styles();
    public String unreadDotColor = "";
    public String emptyStateText = "";
    public Styles emptyStateStyles = new Styles();

    public CategoryTabs(JSONObject config) {
        JSONArray tabsArray = config.optJSONArray("tabs");
        if (tabsArray != null) {
            for (int i = 0; i < tabsArray.length(); i++) {
                // Non-object entries are skipped rather than failing the whole list; duplicate ids
                // are kept.
                JSONObject tabObj = tabsArray.optJSONObject(i);
                if (tabObj != null) {
                    Tab tab = new Tab();
                    tab.id = tabObj.optString("id", "");
                    tab.label = tabObj.optString("label", "");
                    tabs.add(tab);
                }
            }
        }
        selectedTabId = config.optString("selectedTabId", "all");
        selectedStyles = parseStyles(config, "selectedStyles");
        unselectedStyles = parseStyles(config, "unselectedStyles");
        unreadDotColor = config.optString("unreadDotColor", "");
        emptyStateText = config.optString("emptyStateText", "");
        emptyStateStyles = parseStyles(config, "emptyStateStyles");
    }

    /**
     * A missing or non-object key is parsed as an empty JSON object, so the result has default
     * values but valid set to true, unlike a bare new Styles(), which stays invalid.
     */
    public static Styles parseStyles(JSONObject config, String key) {
        JSONObject stylesObject = config.optJSONObject(key);
        if (stylesObject == null) stylesObject = new JSONObject();
        return new Styles(stylesObject);
    }
}
