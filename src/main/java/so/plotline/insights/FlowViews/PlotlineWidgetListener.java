package so.plotline.insights.FlowViews;

import org.json.JSONObject;

/** Set by the host on a PlotlineWidget to learn its size in dp; 0 x 0 means nothing to show. */
public interface PlotlineWidgetListener {
    void onWidgetReady(int width, int height);

    /** A cross-platform host (Flutter) draws the widget itself from this spec. */
    default void onWidgetSpecReady(JSONObject spec) {
    }
}
