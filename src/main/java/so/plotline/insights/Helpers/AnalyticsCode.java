package so.plotline.insights.Helpers;

/** Analytics events that the config can enable by name (enabledAnalyticsCodes). */
public enum AnalyticsCode {
    PL_E_RESOURCE_LOADING_FAILED,
    PL_I_VIDEO_LOADED
}
