/*
 * Indexes story campaigns by id and by trigger event so that a set of fired events can be mapped
 * to the stories they trigger. loadStories builds fresh maps off to the side and then swaps both
 * volatile references, and the readers copy a reference into a local before using it. Each event's
 * ids sit in a LinkedHashSet, so lookups return stories in the order they appeared in the loaded
 * data.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class StoryStore {

    /**
     * Both maps are replaced whole by loadStories and never changed in place after being
     * published.
     */
    public volatile Map<String, Campaign> storiesById = new HashMap<>();
    public volatile Map<String, Set<String>> storyIdsByEvent = new HashMap<>();

    public void loadStories(JSONArray data) {
        final Map<String, Campaign> newStoriesById = new HashMap<>();
        final Map<String, Set<String>> newStoryIdsByEvent = new HashMap<>();

        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject storyData = data.optJSONObject(i);
                    // Entries without "triggerEvents" are skipped before the Campaign constructor
                    // runs.
                    if (storyData == null || !storyData.has("triggerEvents")) {
                        continue; // Skip to the next iteration
                    }

                    Campaign story = new Campaign(storyData);
                    // The id is taken from "storyId" and overrides whatever the Campaign
                    // constructor set; an absent key becomes "" and the entry is dropped below.
                    String storyId = storyData.optString("storyId", "");
                    story.storyId = storyId;
                    story.type = "STORY";

                    if (storyId.equals("") || story.triggerEvents == null || story.triggerEvents.isEmpty()) {
                        continue; // Skip to the next iteration
                    }

                    if (story.userFilters == null) {
                        story.userFilters = new ArrayList<>();
                    }

                    // A repeated storyId replaces the earlier campaign, while the id set for each
                    // event keeps the id only once. Events listed only by the earlier entry still
                    // map to the id and so resolve to the later campaign.
                    newStoriesById.put(story.storyId, story);
                    for (String event : story.triggerEvents) {
                        if (!newStoryIdsByEvent.containsKey(event)) {
                            newStoryIdsByEvent.put(event, new LinkedHashSet<>());
                        }
                        newStoryIdsByEvent.get(event).add(story.storyId);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        }
        // Now, update the fields atomically.
        this.storiesById = newStoriesById;
        // The new maps are fully built before these two assignments, so a reader never sees a
        // half-filled map. A reload with null data installs empty maps.
        this.storyIdsByEvent = newStoryIdsByEvent;
    }

    public Set<String> getStoryIdsForEvents(Set<String> events) {
        final Set<String> storyIds = new LinkedHashSet<>();
        // Reads the map reference once, so one lookup uses a single consistent map even if
        // loadStories swaps it meanwhile.
        final Map<String, Set<String>> currentStoryIdsByEvent = this.storyIdsByEvent;
        if (events != null && !currentStoryIdsByEvent.isEmpty()) {
            // Ids are merged in the iteration order of events, with duplicates dropped; for
            // example, events {a, b} where both trigger story s give s once.
            for (String event : events) {
                Set<String> eventStoryIds = currentStoryIdsByEvent.get(event);
                if (eventStoryIds != null) {
                    storyIds.addAll(eventStoryIds);
                }
            }
        }
        return storyIds;
    }

    public List<Campaign> getStoriesForEvents(Set<String> events) {
        final List<Campaign> stories = new ArrayList<>();
        final Map<String, Campaign> currentStoriesById = this.storiesById;

        // Ids whose campaign is missing from the current id map are skipped rather than returned
        // as null.
        Set<String> storyIds = getStoryIdsForEvents(events);
        for (String storyId: storyIds) {
            Campaign story = currentStoriesById.get(storyId);
            if (story != null) {
                stories.add(story);
            }
        }
        return stories;
    }
}
