package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * The "carouselSettings" of a layout. The Boolean settings and cardWidth stay null when absent;
 * cardWidth is a fraction of the width.
 */
public class CarouselSettings {
    public Boolean showIndicators = null;
    public float indicatorMarginVertical = 0;
    public float indicatorMarginHorizontal = 0;
    public float itemSpacing = 0;
    public Boolean useCardWidth = null;
    public Float cardWidth = null;

    public CarouselSettings() {
    }

    public CarouselSettings(JSONObject settings) {
        if (!settings.isNull("showIndicators")) showIndicators = settings.optBoolean("showIndicators");
        indicatorMarginVertical = (float) settings.optDouble("indicatorMarginVertical", 0);
        indicatorMarginHorizontal = (float) settings.optDouble("indicatorMarginHorizontal", 0);
        itemSpacing = (float) settings.optDouble("itemSpacing", 0);
        if (!settings.isNull("useCardWidth")) useCardWidth = settings.optBoolean("useCardWidth");
        // A non-numeric width stays null rather than NaN, which no range check would catch.
        double width = settings.optDouble("cardWidth");
        if (!Double.isNaN(width)) cardWidth = (float) width;
    }
}
