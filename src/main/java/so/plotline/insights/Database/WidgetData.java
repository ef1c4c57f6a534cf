package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/** The last widgets the backend sent for one element, keyed by its element id. */
@Entity(tableName = "widget_data")
public class WidgetData {
    @PrimaryKey
    @NonNull
    public String clientElementId;

    public String widgetData;

    public Long lastUpdated;

    /** The element's widgets: widgetData holds them as a JSON array, or one widget as an object. */
    public JSONArray widgets() throws JSONException {
        Object value = new JSONTokener(widgetData).nextValue();
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
    }
}
