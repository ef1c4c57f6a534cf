package so.plotline.insights.Listeners;

import java.util.Map;

/** Set by the host to take a CALLBACK action: the action's JSON fields, every value as text. */
public interface PlotlineRedirectListener {
    void onPlotlineRedirect(Map<String, String> params);
}
