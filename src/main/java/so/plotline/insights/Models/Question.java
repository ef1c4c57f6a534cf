package so.plotline.insights.Models;

import org.json.JSONObject;

/** One question of a study: its title, description and the layout of its content (null when none). */
public class Question {
    public String title = "";
    public String description = "";
    public Layout layout = null;

    public Question(JSONObject question) {
        title = question.optString("title", title);
        description = question.optString("description", description);
        JSONObject jLayout = question.optJSONObject("layout");
        if (jLayout != null) layout = new Layout(jLayout);
    }
}
