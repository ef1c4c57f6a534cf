/*
 * Holds the display settings for the story widget: border images and colors for seen and unseen
 * states (with dark variants), thumbnail shape and sizes, padding, title styles, loader and
 * close-button assets, an optional header layout and playback buffer settings. Every field starts
 * with a default. The JSON constructor overrides a field only when its key is present, and it
 * reads keys in a fixed order. A value of the wrong type throws, the exception is logged, and all
 * later fields keep their defaults. The no-argument constructor leaves every default in place.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class StoryWidgetConfig {
    public String unseenBorderUrl = "";
    public String unseenBorderUrlDark = "";
    public String unseenBorderColor = "";
    public String unseenBorderColorDark = "";
    /**
     * Defaults to true; the JSON constructor changes it only when "unseenBorderThroughImageUrl" is
     * present.
     */
    public Boolean unseenBorderThroughImageUrl = true;
    public String seenBorderUrl = "";
    public String seenBorderColor = "";
    public String thumbnailType = "THUMBNAIL_TYPE_CIRCLE";
    public String loadingLottie = "https://cdn.vendor.example/media/loading.lottie";
    public String closeButtonUrl = "";
    /**
     * Four zeros until "padding" is parsed.
     */
    public float[] padding = new float[4];
    public Styles storyTitleStyle = new Styles();
    public Styles slideTitleStyle = new Styles();
    public float thumbnailSize = 54;
    public float borderSize = 61;

    public float borderThickness = 2;
    public float interStorySpacing = 16;
    public float backgroundImageHeight = 240;
    public float backgroundImageWidth = 135;
    public float backgroundImageBorderRadius = 15;
    public String favouriteIconUrl = "";
    public int favouriteIconSize = 22;
    public int loaderSize = 120;
    public Layout widgetHeader;

    public int minBufferMs = 2000;
    public int maxBufferMs = 6000;
    public int bufferForPlaybackMs = 500;
    public int bufferForPlaybackAfterRebufferMs = 1000;

    /**
     * Rejects null, blank and any string containing "null" in any letter case; for example, "NULL"
     * and "  " give false, and so does a URL with "null" anywhere inside it.
     */
    public static boolean isValidUrl(String url) {
        return url != null && !url.trim().isEmpty() && !url.toLowerCase().contains("null");
    }

    /**
     * True when either dark-mode unseen-border source, image URL or color, is non-empty;
     * seen-border fields are not checked.
     */
    public boolean hasDarkBorder() {
        return (unseenBorderUrlDark != null && !unseenBorderUrlDark.isEmpty()) ||
                (unseenBorderColorDark != null && !unseenBorderColorDark.isEmpty());
    }

    /**
     * Reading order matters: a bad value such as a non-numeric "thumbnailSize" stops parsing
     * there, so borderSize, the spacing, image sizes, favourite icon, header and buffer values all
     * stay at their defaults.
     */
    public StoryWidgetConfig(JSONObject widgetConfig) {
        try {
            if (widgetConfig.has("unseenBorderUrl")) {
                unseenBorderUrl = widgetConfig.getString("unseenBorderUrl");
            }
            if (widgetConfig.has("unseenBorderUrlDark")) {
                unseenBorderUrlDark = widgetConfig.getString("unseenBorderUrlDark");
            }
            if (widgetConfig.has("unseenBorderColor")) {
                unseenBorderColor = widgetConfig.getString("unseenBorderColor");
            }
            if (widgetConfig.has("unseenBorderColorDark")) {
                unseenBorderColorDark = widgetConfig.getString("unseenBorderColorDark");
            }
            if (widgetConfig.has("unseenBorderThroughImageUrl")) {
                unseenBorderThroughImageUrl = widgetConfig.getBoolean("unseenBorderThroughImageUrl");
            }
            if (widgetConfig.has("seenBorderUrl")) {
                seenBorderUrl = widgetConfig.getString("seenBorderUrl");
            }
            if (widgetConfig.has("seenBorderColor")) {
                seenBorderColor = widgetConfig.getString("seenBorderColor");
            }
            if (widgetConfig.has("thumbnailType")) {
                thumbnailType = widgetConfig.getString("thumbnailType");
            }
            if (widgetConfig.has("closeButtonUrl")) {
                closeButtonUrl = widgetConfig.getString("closeButtonUrl");
            }
            if (widgetConfig.has("loadingLottie")) {
                loadingLottie = widgetConfig.getString("loadingLottie");
            }
            if (widgetConfig.has("loaderSize")) {
                // Read as a double and truncated toward zero, so 120.9 becomes 120.
                loaderSize = (int)widgetConfig.getDouble("loaderSize");
            }
            if (widgetConfig.has("padding")) {
                JSONArray paddingArr = widgetConfig.getJSONArray("padding");
                // A fresh zeroed array is filled from the JSON values, so a shorter list such as
                // [8, 4] gives [8, 4, 0, 0].
                padding = new float[4];
                for (int i=0; i<paddingArr.length(); i++) {
                    padding[i] = (float)paddingArr.getDouble(i);
                }
            }
            if (widgetConfig.has("storyTitleStyle")) {
                storyTitleStyle = new Styles(widgetConfig.getJSONObject("storyTitleStyle"));
            }
            if (widgetConfig.has("slideTitleStyle")) {
                slideTitleStyle = new Styles(widgetConfig.getJSONObject("slideTitleStyle"));
            }
            if (widgetConfig.has("thumbnailSize")) {
                thumbnailSize = (float)widgetConfig.getDouble("thumbnailSize");
            }
            if (widgetConfig.has("borderSize")) {
                borderSize = (float)widgetConfig.getDouble("borderSize");
            }
            if (widgetConfig.has("borderThickness")) {
                // Unlike its neighbours this uses optDouble, so a present but non-numeric value
                // gives NaN instead of throwing and parsing continues.
                borderThickness = (float)widgetConfig.optDouble("borderThickness");
            }
            if (widgetConfig.has("interStorySpacing")) {
                interStorySpacing = (float)widgetConfig.getDouble("interStorySpacing");
            }
            if (widgetConfig.has("backgroundImageHeight")) {
                backgroundImageHeight = (float)widgetConfig.getDouble("backgroundImageHeight");
            }
            if (widgetConfig.has("backgroundImageWidth")) {
                backgroundImageWidth = (float)widgetConfig.getDouble("backgroundImageWidth");
            }
            if (widgetConfig.has("backgroundImageBorderRadius")) {
                backgroundImageBorderRadius = (float)widgetConfig.getDouble("backgroundImageBorderRadius");
            }
            // These opt reads fall back to the current field values, so an absent key leaves the
            // default unchanged without a has() check.
            favouriteIconUrl = widgetConfig.optString("favouriteIconUrl", favouriteIconUrl);
            favouriteIconSize = widgetConfig.optInt("favouriteIconSize", favouriteIconSize);

            if (widgetConfig.has("widgetHeader")) {
                // optJSONObject returns null when "widgetHeader" is not an object, and that null
                // is what gets passed to Layout. With no key at all, widgetHeader stays null.
                widgetHeader = new Layout(widgetConfig.optJSONObject("widgetHeader"));
            }
            minBufferMs = widgetConfig.optInt("minBufferMs", minBufferMs);
            // When "maxBufferMs" is absent this sets 60000, not the field's initial 6000; the
            // other three buffer values fall back to their current defaults.
            maxBufferMs = widgetConfig.optInt("maxBufferMs", 60000);
            bufferForPlaybackMs = widgetConfig.optInt("bufferForPlaybackMs", bufferForPlaybackMs);
            bufferForPlaybackAfterRebufferMs = widgetConfig.optInt("bufferForPlaybackAfterRebufferMs", bufferForPlaybackAfterRebufferMs);

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Keeps every field default and leaves widgetHeader null.
     */
    public StoryWidgetConfig() {
        // Constructor for default initialization
    }
}
