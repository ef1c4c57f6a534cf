package so.plotline.insights.Tasks;

import android.app.Activity;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.WebBridge;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.FlowCampaign;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

/**
 * The element search of a resumed activity (ActivityCallback starts it and cancels it on pause):
 * every searchIntervalMillis it looks for the flows that events do not start, those bound to
 * target screens or to an element. A flow's place is reached when the page is one of its target
 * screens and its element, if it has one, is on screen: a native view tagged with the selector's
 * clientElementId, or a page element that the WebBridge reports. Such a flow is handed once to
 * Track.showCampaigns, whose answer launches it.
 */
public class ElementSearchTask extends AsyncTask<Void, Void, Void> {
    public final Activity activity;
    /** The flows handed on while this activity is resumed. */
    public final Set<String> handed = new HashSet<>();

    public ElementSearchTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            while (!isCancelled()) {
                publishProgress();
                Thread.sleep(Plotline.getInstance().searchIntervalMillis);
            }
        } catch (InterruptedException ignored) {
        }
        return null;
    }

    /** One search, on the main thread; none while a campaign is on screen. */
    @Override
    public void onProgressUpdate(Void... values) {
        try {
            Plotline plotline = Plotline.getInstance();
            if (activity != plotline.getResumedActivity()) {
                cancel(true);
                return;
            }
            if (plotline.getStudyShown()) return;
            String page = plotline.getCurrentPage();
            final List<FlowCampaign> onWeb = new ArrayList<>();
            final List<ElementSearchObject> search = new ArrayList<>();
            for (FlowCampaign flow : plotline.getFlowStore().flowsById.values()) {
                if (!flow.isPlaceBound() || handed.contains(flow.storyId)) continue;
                // The page matches as the recorder's excluded pages do, with or without "a:".
                if (!flow.targetScreens.isEmpty() && !SessionRecorder.isExcluded(page, flow.targetScreens)) continue;
                if (!ClientElementSelector.isValid(flow.elementSelector)) {
                    hand(flow);
                    continue;
                }
                ElementSearchObject element = new ElementSearchObject(flow.elementSelector);
                View view = activity.getWindow().getDecorView().findViewWithTag(element.clientElementId);
                if (view != null && view.isShown()) {
                    hand(flow);
                } else {
                    onWeb.add(flow);
                    search.add(element);
                }
            }
            if (search.isEmpty() || !WebBridge.isActiveOnCurrentPage()) return;
            WebBridge.requestViewsPresent(search, new WebBridge.ElementListener() {
                @Override
                public void onViewsPresent(List<ElementSearchObject> present) {
                    activity.runOnUiThread(() -> {
                        for (ElementSearchObject element : present) {
                            for (int i = 0; i < search.size(); i++) {
                                ElementSearchObject wanted = search.get(i);
                                if (wanted.clientFragmentId.equals(element.clientFragmentId) && wanted.clientElementId.equals(element.clientElementId)) hand(onWeb.get(i));
                            }
                        }
                    });
                }

                @Override
                public void onAllElements(JSONArray clientViews) {
                }

                @Override
                public void onViewPosition(RectF clientView) {
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** Asks for the flow as the page's trigger; the answer launches it through launchFlows(..., true). */
    public void hand(FlowCampaign flow) {
        if (!handed.add(flow.storyId) || isCancelled()) return;
        String page = Plotline.getInstance().getCurrentPage();
        List<Campaign> campaigns = new ArrayList<>();
        campaigns.add(flow);
        Track.showCampaigns(campaigns, page, Collections.singleton(page), null, activity, true);
    }
}
