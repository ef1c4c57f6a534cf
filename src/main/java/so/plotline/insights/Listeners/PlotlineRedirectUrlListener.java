package so.plotline.insights.Listeners;

/** Set by the host to open a REDIRECT action's URL itself instead of the library's view intent. */
public interface PlotlineRedirectUrlListener {
    void onPlotlineRedirectUrl(String url);
}
