package so.plotline.insights.Models;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Indexes journeys by id and by trigger event, and records the journeys the user entered. */
public class JourneyStore {
    public final Map<String, JourneyCampaign> campaignsById = new ConcurrentHashMap<>();
    public final Map<String, Set<String>> campaignIdsByEvent = new ConcurrentHashMap<>();
    /** Kept across config reloads: entering belongs to the user, not to the config. */
    public final Set<String> enteredJourneyIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public void clear() {
        campaignsById.clear();
        campaignIdsByEvent.clear();
    }

    /** Adds to what is stored. A journey without an id is skipped; a repeated id replaces it. */
    public void load(JSONArray journeys) {
        if (journeys == null) return;
        for (int i = 0; i < journeys.length(); i++) {
            JSONObject journeyData = journeys.optJSONObject(i);
            if (journeyData != null) FlowStore.index(new JourneyCampaign(journeyData), campaignsById, campaignIdsByEvent);
        }
    }

    public void markJourneyEntered(String journeyId) {
        if (journeyId != null) enteredJourneyIds.add(journeyId);
    }
}
