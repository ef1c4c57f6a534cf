/*
 * Holds one named event and its JSON properties, built either from a name and an object or from a
 * JSON object with an "eventName" string and an optional "properties" object.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class CustomEvent {
    public CustomEvent(String eventName, JSONObject properties) {
        this.eventName = eventName;
        this.properties = properties;
    }

    /**
     * A missing or non-string "eventName" throws inside the try and is only logged, so eventName
     * stays null and properties keeps its empty default object.
     */
    public CustomEvent(JSONObject eventData) {
        try {
            eventName = eventData.getString("eventName");
            if (eventData.has("properties"))
                properties = eventData.getJSONObject("properties");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public String eventName;
    public JSONObject properties = new JSONObject();
}
