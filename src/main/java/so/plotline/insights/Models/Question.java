package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One question of a study: its id, type ("SINGLE_CORRECT" or "MULTI_CORRECT" for option
 * questions; any other type only shows its content), title, description, options, the layout of
 * its content (null when none) and whether it is mandatory (its title then carries a "*").
 */
public class Question {
    public static final String TYPE_SINGLE = "SINGLE_CORRECT";
    public static final String TYPE_MULTI = "MULTI_CORRECT";

    public String questionId = "";
    public String type = "";
    public String title = "";
    public String description = "";
    public List<Option> options = new ArrayList<>();
    public Layout layout = null;
    public boolean isMandatory = false;

    /** One answer to pick: its id, text and an optional image (empty url = text only) of imageHeight dp. */
    public static class Option {
        public String optionId;
        public String text;
        public String imageUrl;
        public int imageHeight;

        public Option(JSONObject option) {
            optionId = option.optString("optionId", "");
            text = option.optString("text", "");
            imageUrl = option.optString("imageUrl", "");
            imageHeight = option.optInt("imageHeight", 48);
        }
    }

    public Question(JSONObject question) {
        questionId = question.optString("questionId", questionId);
        type = question.optString("type", type);
        title = question.optString("title", title);
        description = question.optString("description", description);
        isMandatory = question.optBoolean("isMandatory", isMandatory);
        JSONArray jOptions = question.optJSONArray("options");
        for (int i = 0; jOptions != null && i < jOptions.length(); i++) {
            JSONObject jOption = jOptions.optJSONObject(i);
            if (jOption != null) options.add(new Option(jOption));
        }
        JSONObject jLayout = question.optJSONObject("layout");
        if (jLayout != null) layout = new Layout(jLayout);
    }
}
