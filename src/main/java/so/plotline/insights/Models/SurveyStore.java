/*
 * Collects parsed surveys by id and indexes their ids by trigger event. Unlike StoryStore,
 * loadSurveys adds to the existing maps in place instead of replacing them, so repeated loads
 * accumulate entries.
 */
package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.Helpers.DebugHelper;

public class SurveyStore {
    public Map<String, Study> surveys = new HashMap<>();
    public Map<String, Set<String>> surveyIdsByEvent = new HashMap<>();

    public SurveyStore() {

    }

    public void loadSurveys(JSONArray data) {
        // Entries that are not JSON objects are logged and skipped. A Study missing its id,
        // trigger events or filters is left out of both maps.
        for (int i = 0; i < data.length(); i++) {
            try {
                Study study = new Study(data.getJSONObject(i));
                if (study.storyId != null && study.triggerEvents != null && study.userFilters != null && !study.storyId.equals("")) {

                    surveys.put(study.storyId, study);
                    for(String event : study.triggerEvents) {
                        if (!surveyIdsByEvent.containsKey(event)) {
                            surveyIdsByEvent.put(event, new HashSet<>());
                        }
                        // Ids sit in a HashSet, so the order within an event is not kept, though
                        // duplicates still collapse.
                        surveyIdsByEvent.get(event).add(study.storyId);
                    }
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Only the surveys map is emptied; surveyIdsByEvent keeps its entries.
     */
    public void clear() {
        if (this.surveys != null && this.surveys.size() > 0) {
            this.surveys.clear();
        }
    }
}
