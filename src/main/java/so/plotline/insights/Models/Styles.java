/*
 * Holds visual styling (background, border, font and text layout) parsed from JSON, with a valid
 * flag that Layout uses to accept or reject a node. Each key overwrites its default only when
 * present. The background media type is derived from the image URL, and clone gives a shallow
 * copy.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Styles implements Cloneable {
    /**
     * False for a default-constructed Styles; the JSON constructor sets it true unless a
     * JSONException occurs.
     */
    public Boolean valid = false;
    public String bgColor = "";
    public String bgImage = "";
    public String mediaType = "IMAGE";
    public String bgImageFit = "CENTER_CROP";
    public Integer borderSize = 0;
    public String borderColor = "";
    public Integer borderRadius = 0;
    public Float fontSize = 0f;
    public String fontColor = "";
    public String fontColorDark = "";
    public Float fontSpacing = 0f;
    public Integer fontWeight = 0;
    public Integer lineHeight = 0;
    public List<String> textDecoration = new ArrayList<>();
    public String fontFamily = "";
    public String fontURL = "";
    public Boolean shouldAnimate = false;
    public Integer numberOfLines = 0;
    public String textAlignment = "";
    public String textSuffix = "";

    public Styles() {

    }

    public Styles(JSONObject stylesDataObject) {
        try {
            if (stylesDataObject.has("bgColor"))
                this.bgColor = stylesDataObject.optString("bgColor");
            if (stylesDataObject.has("borderSize"))
                this.borderSize = stylesDataObject.optInt("borderSize");
            if (stylesDataObject.has("borderColor"))
                this.borderColor = stylesDataObject.optString("borderColor");
            if (stylesDataObject.has("borderRadius"))
                this.borderRadius = stylesDataObject.optInt("borderRadius");
            // A present but non-numeric fontSize or fontSpacing becomes NaN through optDouble,
            // while the integer fields fall back to 0.
            if (stylesDataObject.has("fontSize"))
                this.fontSize = (float) stylesDataObject.optDouble("fontSize");
            if (stylesDataObject.has("fontColor"))
                this.fontColor = stylesDataObject.optString("fontColor");
            if (stylesDataObject.has("fontColorDark"))
                this.fontColorDark = stylesDataObject.optString("fontColorDark");
            if (stylesDataObject.has("fontSpacing"))
                this.fontSpacing = (float) stylesDataObject.optDouble("fontSpacing");
            if (stylesDataObject.has("fontWeight"))
                this.fontWeight = stylesDataObject.optInt("fontWeight");
            if (stylesDataObject.has("lineHeight"))
                this.lineHeight = stylesDataObject.optInt("lineHeight");
            if (stylesDataObject.has("textDecoration")) {
                // getJSONArray throws when textDecoration is not an array, which leaves valid
                // false.
                JSONArray decorations = stylesDataObject.getJSONArray("textDecoration");
                this.textDecoration = new ArrayList<>();
                for (int i = 0; i < decorations.length(); i++) {
                    this.textDecoration.add(decorations.optString(i));
                }
            }
            if (stylesDataObject.has("fontFamily"))
                this.fontFamily = stylesDataObject.optString("fontFamily");
            // Set midway, so a later getBoolean failure on shouldAnimate still reaches the catch,
            // which resets it to false.
            this.valid = true;
            if (stylesDataObject.has("fontURL"))
                this.fontURL = stylesDataObject.optString("fontURL");
            if (stylesDataObject.has("shouldAnimate") && !stylesDataObject.isNull("shouldAnimate"))
                this.shouldAnimate = stylesDataObject.getBoolean("shouldAnimate");
            if (stylesDataObject.has("numberOfLines") && !stylesDataObject.isNull("numberOfLines"))
                this.numberOfLines = stylesDataObject.optInt("numberOfLines");
            if (stylesDataObject.has("textAlignment") && !stylesDataObject.isNull("textAlignment"))
                this.textAlignment = stylesDataObject.optString("textAlignment", "");
            // isNull covers both a missing key and JSON null, so either keeps the empty suffix.
            if (!stylesDataObject.isNull("textSuffix"))
                this.textSuffix = stylesDataObject.optString("textSuffix", "");
            
            // Parse background image properties
            if (stylesDataObject.has("bgImage")) {
                this.bgImage = stylesDataObject.optString("bgImage", "");
                // Fit is read only alongside bgImage; without bgImage it stays CENTER_CROP.
                this.bgImageFit = stylesDataObject.optString("bgImageFit", "CENTER_CROP");
                // The suffix check is case-sensitive: anim.lottie or data.json give LOTTIE, while
                // photo.png or ANIM.JSON give IMAGE.
                this.mediaType = (bgImage != null && (bgImage.endsWith(".lottie") || bgImage.endsWith(".json"))) ? "LOTTIE" : "IMAGE";
            }
        } catch (JSONException e) {
            this.valid = false;
            DebugHelper.logException(e);
        }
    }

    /**
     * Never returns null, since bgImage is a public field that may be set to null.
     */
    public String getBgImage() {
        return bgImage == null ? "" : bgImage;
    }

    /**
     * A shallow copy via Object.clone, so the textDecoration list is shared with the original.
     * Since the class implements Cloneable the catch is not reached here; its fallback would
     * return a default, invalid Styles.
     */
    @Override
    public Styles clone() {
        try {
            return ((Styles) super.clone());
        } catch (CloneNotSupportedException e) {
            DebugHelper.logException(e);
        }
        return new Styles();
    }

}
