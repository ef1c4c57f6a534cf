package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A set of stories with the settings they are shown with, as the server sends them. */
public class StoriesData {
    public List<Story> stories = new ArrayList<>();
    public StoryWidgetConfig settings = new StoryWidgetConfig();
    /** False when "storiesData" (an array) or "storySettings" (an object) is missing. */
    public boolean hasRequiredData = false;

    public StoriesData(JSONObject data) {
        JSONArray jStories = data.optJSONArray("storiesData");
        JSONObject jSettings = data.optJSONObject("storySettings");
        if (jStories != null) stories = Story.fromJsonArray(jStories);
        if (jSettings != null) settings = new StoryWidgetConfig(jSettings);
        hasRequiredData = jStories != null && jSettings != null;
    }
}
