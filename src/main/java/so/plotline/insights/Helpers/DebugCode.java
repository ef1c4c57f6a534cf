package so.plotline.insights.Helpers;

/** Categories of the "Plotline Debug Event". */
public enum DebugCode {
    PL_E_ACTIVE_CAMPAIGN_SHOWING,
    PL_E_RESOURCE_LOADING_FAILED,
    PL_I_RESPONSE_RECEIVED
}
