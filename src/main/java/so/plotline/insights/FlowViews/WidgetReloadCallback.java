package so.plotline.insights.FlowViews;

/** Set by the host to reload a PlotlineWidget itself instead of the built-in reload. */
public interface WidgetReloadCallback {
    void onReload();
}
