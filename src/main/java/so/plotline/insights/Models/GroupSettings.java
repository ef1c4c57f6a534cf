/*
 * Parses one group's carousel settings from a JSON object. Each field starts at its declared
 * default, and the constructor overwrites it only when its key is read, so a partial object keeps
 * the defaults for every missing key.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

/** The carousel of a widget group; sizes in dp, scrollScale a share of the width. */
public class GroupSettings {
    public String groupName = "";
    public String groupId = "";
    public String label = "";
    public Boolean wrap = false;
    public Boolean scrollable = false;
    /**
     * Null means the key was absent, so check for null before unboxing, or the unboxing throws.
     */
    public Double scrollScale = null;
    /**
     * True unless the JSON says otherwise, so a group without the key still snaps to cards.
     */
    public Boolean snapToCard = true;
    public Boolean addTrailingSpace = false;
    public Boolean fullWidthLast = false;
    public double dotWidth = 0;
    public double dotHeight = 0;
    public double spacing = 0;
    public double extra = 0;
    public double extraPadding = 0;
    public double leftInset = 0;
    public double rightInset = 0;
    public double bottomInset = 0;

    public GroupSettings(JSONObject settings) {
        groupName = settings.optString("groupName", groupName);
        groupId = settings.optString("groupId", groupId);
        label = settings.optString("label", label);
        wrap = settings.optBoolean("wrap", wrap);
        scrollable = settings.optBoolean("scrollable", scrollable);
        // Read only when the key exists, so an absent key stays null instead of becoming a number;
        // a present but non-numeric value becomes NaN through optDouble.
        if (settings.has("scrollScale")) scrollScale = settings.optDouble("scrollScale");
        snapToCard = settings.optBoolean("snapToCard", snapToCard);
        addTrailingSpace = settings.optBoolean("addTrailingSpace", addTrailingSpace);
        fullWidthLast = settings.optBoolean("fullWidthLast", fullWidthLast);
        dotWidth = settings.optDouble("dotWidth", dotWidth);
        dotHeight = settings.optDouble("dotHeight", dotHeight);
        spacing = settings.optDouble("spacing", spacing);
        extra = settings.optDouble("extra", extra);
        extraPadding = settings.optDouble("extraPadding", extraPadding);
        leftInset = settings.optDouble("leftInset", leftInset);
        rightInset = settings.optDouble("rightInset", rightInset);
        bottomInset = settings.optDouble("bottomInset", bottomInset);
    }
}
