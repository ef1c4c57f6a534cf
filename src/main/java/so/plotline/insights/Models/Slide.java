/*
 * Parses one slide of a story, with its media URLs, timing, overlay Layout and canvas elements,
 * and picks which URL to play; parseList turns a JSON array into slides.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Slide {
    public String slideId;
    public Integer duration;
    public String slideType;
    public String backgroundUrl;
    public String hlsUrl = "";
    public Layout overlayLayout = new Layout();
    public String slideBackgroundColor;
    public Boolean slideGradient = true;
    /** Whether the fading overlays show on this slide; without "showOverlay" it follows slideGradient. */
    public boolean showOverlay = true;

    public List<so.plotline.insights.Models.CanvasElement> canvasElements = new ArrayList<>();

    public Slide(JSONObject slideDataObject) {
        try {
            // Five keys are required in order, and a missing one is logged and stops parsing. For
            // example, a missing backgroundUrl leaves hlsUrl empty, overlayLayout an invalid
            // default and showOverlay true.
            this.slideId = slideDataObject.getString("slideId");
            this.duration = slideDataObject.getInt("duration");
            this.slideType = slideDataObject.getString("slideType");
            this.backgroundUrl = slideDataObject.getString("backgroundUrl");
            this.hlsUrl = slideDataObject.optString("hlsUrl", "");
            this.overlayLayout = new Layout(slideDataObject.getJSONObject("overlayLayout"));
            if (slideDataObject.has("slideBackgroundColor")) {
                this.slideBackgroundColor = slideDataObject.getString("slideBackgroundColor");
            }
            this.slideGradient = slideDataObject.optBoolean("slideGradient", true);
            // {"slideGradient": false} with no showOverlay key gives false.
            this.showOverlay = slideDataObject.optBoolean("showOverlay", this.slideGradient);
            if (slideDataObject.has("canvasElements") && !slideDataObject.isNull("canvasElements")) {
                JSONArray jCanvas = slideDataObject.getJSONArray("canvasElements");
                this.canvasElements = CanvasElement.parseList(jCanvas);
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * jslides must be non-null. Non-object entries are skipped, but because the constructor logs
     * its own failures, each object entry is added, even a partly parsed one.
     */
    public static List<Slide> parseList(JSONArray jslides) {
        List<Slide> slides = new ArrayList<Slide>();
        for (int index = 0; index < jslides.length(); index++) {
            try {
                JSONObject slideDataObject = jslides.getJSONObject(index);
                Slide slide = new Slide(slideDataObject);
                slides.add(slide);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return slides;
    }

    /**
     * Null-safe because the constant is the receiver.
     */
    public boolean isLottie() {
        return "LOTTIE".equals(this.slideType);
    }

    /**
     * Uses hlsUrl only for VIDEO slides with a non-empty hlsUrl; an IMAGE slide that has an hlsUrl
     * still returns backgroundUrl.
     */
    public String getMediaUrl() {
        return slideType != null && slideType.equals("VIDEO") && hlsUrl != null && !hlsUrl.isEmpty() ? hlsUrl : backgroundUrl;
    }
}
