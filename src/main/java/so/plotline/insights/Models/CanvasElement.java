/*
 * Parses a canvas item's absolute placement, given as percentages, rotation and anchor fractions,
 * plus an optional nested Layout, and turns JSON arrays into lists of such items.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class CanvasElement {
    // Absolute position fields
    public float xPercent = 50.0f;
    public float yPercent = 50.0f;
    public float rotation = 0.0f;
    public float anchorX = 0.5f;
    public float anchorY = 0.5f;

    public Layout layout = new Layout();

    public CanvasElement(JSONObject elementObject) {
        try {
            // Absolute position model
            xPercent = (float) elementObject.optDouble("xPercent", 50.0);
            // optDouble returns the given default when a key is missing or not numeric.
            yPercent = (float) elementObject.optDouble("yPercent", 50.0);
            rotation = (float) elementObject.optDouble("rotation", 0.0);
            anchorX = (float) elementObject.optDouble("anchorX", 0.5);
            anchorY = (float) elementObject.optDouble("anchorY", 0.5);

            // Without a layout object the element keeps an empty Layout, whose isValid is false.
            JSONObject jLayout = elementObject.optJSONObject("layout");
            if (jLayout != null) {
                this.layout = new Layout(jLayout);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * A null array yields an empty list; entries that are not objects are logged and skipped, so
     * [obj, 5, obj] gives two elements.
     */
    public static List<CanvasElement> parseList(JSONArray jArray) {
        List<CanvasElement> elements = new ArrayList<>();
        if (jArray == null) return elements;
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject elementObject = jArray.getJSONObject(i);
                elements.add(new CanvasElement(elementObject));
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        return elements;
    }
}
