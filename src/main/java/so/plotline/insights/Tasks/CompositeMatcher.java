package so.plotline.insights.Tasks;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Finds the composite events that one tracked event makes up. A composite entry of the config's
 * "compositeCodeEvents" reads {"codeEventName": raw event, "eventName": composite name,
 * "properties": {key: value, ...}}; the entries are grouped by codeEventName at init.
 */
public class CompositeMatcher {
    /**
     * The names of the entries whose every property condition the event's props meet: the key is
     * present and its value equals the condition's, compared as text (so 5 and "5" match). An
     * entry without conditions always matches; one without a name is skipped.
     */
    public static Collection<String> matchCompositeEvents(ArrayList<JSONObject> composites, JSONObject props) {
        Collection<String> matched = new LinkedHashSet<>();
        for (JSONObject composite : composites) {
            try {
                String eventName = composite.optString("eventName");
                if (eventName.isEmpty()) continue;
                JSONObject conditions = composite.optJSONObject("properties");
                if (conditions == null) conditions = new JSONObject();
                boolean matches = true;
                Iterator<String> keys = conditions.keys();
                while (matches && keys.hasNext()) {
                    String key = keys.next();
                    matches = props.has(key) && String.valueOf(props.get(key)).equals(String.valueOf(conditions.get(key)));
                }
                if (matches) matched.add(eventName);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        return matched;
    }
}
