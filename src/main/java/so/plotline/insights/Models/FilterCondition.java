/*
 * Models one user-targeting condition as up to eight optional string or number fields parsed from
 * JSON, and serializes it back. listFromJson turns a JSON array into a list of these and is used
 * by the Story, FeatureFlag and Study parsers. A field whose key is absent stays null, and toJson
 * leaves null fields out.
 */
package so.plotline.insights.Models;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class FilterCondition {
    public FilterCondition(String type, String key, String aggregate, String relation, String value, String operator) {
        this.type = type;
        this.key = key;
        this.aggregate = aggregate;
        this.relation = relation;
        this.value = value;
        this.operator = operator;
    }

    /**
     * Each key is read only when present, in the order written. A value that cannot be read, such
     * as a non-numeric "timerange", throws and is only logged, so every later field, including
     * "refevent", stays null.
     */
    public FilterCondition(JSONObject conditionData) {
        try {
            if (conditionData.has("type"))
                type = conditionData.getString("type");
            if (conditionData.has("key"))
                key = conditionData.getString("key");
            if (conditionData.has("aggregate"))
                aggregate= conditionData.getString("aggregate");
            if (conditionData.has("relation"))
                relation = conditionData.getString("relation");
            if (conditionData.has("value"))
                value = conditionData.getString("value");
            if (conditionData.has("operator"))
                operator = conditionData.getString("operator");
            // getString returns "null" for a JSON null, so this test skips explicit nulls and
            // leaves timerange null instead of failing in getLong.
            if (conditionData.has("timerange") && !conditionData.getString("timerange").equals("null"))
                timerange = conditionData.getLong("timerange");
            // A refevent of JSON null or "" is treated as absent and left null.
            if (conditionData.has("refevent") && !conditionData.getString("refevent").equals("null") && !conditionData.getString("refevent").isEmpty())
                refevent = conditionData.getString("refevent");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    static public List<FilterCondition> listFromJson(JSONArray filtersData) {
        List<FilterCondition> filters = new ArrayList<>();
        // Elements that are not JSON objects are logged and skipped, so the list can be shorter
        // than the array; for example, [{...}, 5, {...}] gives two conditions.
        for(int i =0; i<filtersData.length(); i++) {
            try {
                JSONObject filterData = filtersData.getJSONObject(i);
                filters.add(new FilterCondition(filterData));
            } catch (JSONException ex) {
                DebugHelper.logException(ex);
            }
        }
        return filters;
    }

    /**
     * org.json's put removes the key when the value is null, so unset fields are omitted rather
     * than written as JSON null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("key", key);
            json.put("aggregate", aggregate);
            json.put("relation", relation);
            json.put("value", value);
            json.put("operator", operator);
            json.put("timerange", timerange);
            json.put("refevent", refevent);
        } catch (JSONException ignored) {

        }
        return json;
    }

    public String type;
    public String key;
    public String aggregate;
    public String relation;
    public String value;
    public String operator;
    public Long timerange;
    public String refevent;

    @NonNull
    @Override
    public String toString() {
        return toJson().toString();
    }
}
