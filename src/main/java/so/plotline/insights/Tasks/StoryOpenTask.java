package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.StoriesData;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoryWidgetConfig;

/**
 * Finds a story by id among the stories of the stored widgets (a row holds all of its element's):
 * a stories widget holds "storiesData" and "storySettings", in its "storyData" object or at its
 * top level. Hands on, on the main thread, the stories of that widget, its settings, the story's
 * index and the index of the slide with slideId (0 when there is none); null stories and
 * settings when nothing matched.
 */
public class StoryOpenTask extends AsyncTask<Void, Void, Void> {
    public interface Callback {
        void onStoryFound(List<Story> stories, StoryWidgetConfig settings, int clickedStoryIndex, int clickedSlideIndex);
    }

    public final String storyId;
    public final String slideId;
    public final List<WidgetData> widgetsData;
    public final Callback callback;

    public List<Story> stories;
    public StoryWidgetConfig settings;
    public int storyIndex = 0;
    public int slideIndex = 0;

    public StoryOpenTask(String storyId, String slideId, List<WidgetData> widgetsData, Callback callback) {
        this.storyId = storyId;
        this.slideId = slideId;
        this.widgetsData = widgetsData;
        this.callback = callback;
    }

    @Override
    public Void doInBackground(Void... voids) {
        if (storyId == null || widgetsData == null) return null;
        for (WidgetData row : widgetsData) {
            try {
                if (row == null || row.widgetData == null) continue;
                JSONArray widgets = row.widgets();
                for (int w = 0; w < widgets.length(); w++) {
                    JSONObject widget = widgets.getJSONObject(w);
                    JSONObject payload = widget.optJSONObject("storyData");
                    StoriesData data = new StoriesData(payload != null ? payload : widget);
                    if (!data.hasRequiredData) continue;
                    for (int i = 0; i < data.stories.size(); i++) {
                        Story story = data.stories.get(i);
                        if (!storyId.equals(story.storyId)) continue;
                        for (int j = 0; slideId != null && j < story.slides.size(); j++) {
                            if (slideId.equals(story.slides.get(j).slideId)) slideIndex = j;
                        }
                        stories = data.stories;
                        settings = data.settings;
                        storyIndex = i;
                        return null;
                    }
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        if (callback != null) callback.onStoryFound(stories, settings, storyIndex, slideIndex);
    }
}
