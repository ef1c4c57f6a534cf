package so.plotline.insights.Models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.FlowDialog;
import so.plotline.insights.Plotline;

/**
 * Indexes flows by id and by trigger event, and holds each flow's progress: the steps the server
 * sent for it, until the flow is cleared. The maps are concurrent, since the config is loaded off
 * the thread that tracks events.
 */
public class FlowStore {
    public final Map<String, FlowCampaign> flowsById = new ConcurrentHashMap<>();
    public final Map<String, Set<String>> campaignIdsByEvent = new ConcurrentHashMap<>();
    public final Map<String, List<FlowStep>> flowSteps = new ConcurrentHashMap<>();
    /** The flow launched last and not cleared since, or null. */
    public volatile String activeFlowId = null;

    public void clear() {
        flowsById.clear();
        campaignIdsByEvent.clear();
        flowSteps.clear();
        activeFlowId = null;
    }

    /** Adds to what is stored. A flow without an id is skipped; a repeated id replaces the flow. */
    public void load(JSONArray flows) {
        if (flows == null) return;
        for (int i = 0; i < flows.length(); i++) {
            JSONObject flowData = flows.optJSONObject(i);
            if (flowData != null) index(new FlowCampaign(flowData), flowsById, campaignIdsByEvent);
        }
    }

    /** Stores the campaign under its id and lists the id under each of its trigger events. */
    static <T extends Campaign> void index(T campaign, Map<String, T> byId, Map<String, Set<String>> idsByEvent) {
        if (campaign.storyId.isEmpty()) return;
        byId.put(campaign.storyId, campaign);
        for (String event : campaign.triggerEvents) {
            if (event == null) continue;
            Set<String> ids = idsByEvent.get(event);
            if (ids == null) {
                ids = Collections.newSetFromMap(new ConcurrentHashMap<>());
                idsByEvent.put(event, ids);
            }
            ids.add(campaign.storyId);
        }
    }

    /** The next flows of journeys: each one carries its "journeyId". */
    public void addJourneyFlows(JSONArray flows) {
        load(flows);
    }

    public FlowCampaign getFlow(String flowId) {
        return flowId == null ? null : flowsById.get(flowId);
    }

    /** Stores the steps the server sent for a flow; a non-empty journeyId is kept on the flow. */
    public void setFlowSteps(String flowId, String journeyId, JSONArray steps) {
        if (flowId == null || steps == null) return;
        List<FlowStep> list = new ArrayList<>();
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.optJSONObject(i);
            if (step != null) list.add(new FlowStep(step));
        }
        flowSteps.put(flowId, list);
        FlowCampaign flow = flowsById.get(flowId);
        if (flow != null && journeyId != null && !journeyId.isEmpty()) flow.journeyId = journeyId;
    }

    /** Drops the flow's steps; when it is the active flow, no flow is active any more. */
    public void clearFlowProgress(String flowId) {
        if (flowId == null) return;
        flowSteps.remove(flowId);
        if (flowId.equals(activeFlowId)) activeFlowId = null;
    }

    /**
     * The flow these events start: the first with steps stored, not active already, and triggered
     * by one of the events; with placeReached true (the element search reached its place), the first such
     * flow bound to a screen or an element, whatever the events. Flows bound so are started only
     * that way. It becomes the active flow and FlowDialog shows it on the current activity. None
     * starts while flows are switched off, another campaign is on screen or no activity is there:
     * the flow then waits for its next trigger.
     */
    public List<String> launchFlows(Context context, Set<String> events, boolean placeReached) {
        List<String> launched = new ArrayList<>();
        if (events == null) return launched;
        if (!Plotline.getInstance().shouldEnableFlows) return launched;
        for (Map.Entry<String, List<FlowStep>> entry : flowSteps.entrySet()) {
            String flowId = entry.getKey();
            FlowCampaign flow = flowsById.get(flowId);
            if (flow == null || entry.getValue().isEmpty() || flowId.equals(activeFlowId) || flow.isPlaceBound() != placeReached) continue;
            if (placeReached) {
                launched.add(flowId);
                continue;
            }
            for (String event : flow.triggerEvents) {
                if (events.contains(event)) {
                    launched.add(flowId);
                    break;
                }
            }
        }
        if (launched.isEmpty()) return launched;
        String flowId = launched.get(0);
        String previous = activeFlowId;
        activeFlowId = flowId;
        if (FlowDialog.launch(context, flowId, flowSteps.get(flowId))) return Collections.singletonList(flowId);
        activeFlowId = previous;
        return new ArrayList<>();
    }
}
