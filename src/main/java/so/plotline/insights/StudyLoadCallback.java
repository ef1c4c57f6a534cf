/*
 * Shows a prepared study modal once its assets have loaded, then reports a "Plotline Study Shown"
 * event. On load failure it reports the error instead and releases the study-shown flag. On the
 * success path it looks up the study's labels in the study store and adds any recorded API and
 * load times to the event properties. Any exception there is logged, not thrown.
 */
package so.plotline.insights;

import android.util.Pair;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Params;
import so.plotline.insights.Modal.StudyModal;
import so.plotline.insights.Models.Campaign;

public class StudyLoadCallback implements ResourceLoader.ResourceLoaderListener {
    public final StudyModal studyModal;
    public final String studyId;

    public StudyLoadCallback(StudyModal studyModal, String studyId) {
        this.studyModal = studyModal;
        this.studyId = studyId;
    }

    @Override
    public void onComplete() {
        try {
            // The modal is shown before the analytics properties are built, so an error while
            // building them does not stop it from appearing.
            this.studyModal.show();
            Campaign study = Plotline.getInstance().getStudyStore().surveys.get(this.studyId);
            // A study missing from the store still gets its event, sent with null labels.
            JSONObject labels = study != null ? study.labels : null;
            JSONObject properties = new JSONObject().put("studyId", this.studyId);
            // Either half of the pair may be null, and only the times that are present are added.
            // For (120, null), the properties get apiTime 120 and no loadTime.
            Pair<Long, Long> loadTimes = Analytics.getLoadTimes(this.studyId);
            if (loadTimes != null) {
                if (loadTimes.first != null) {
                    properties.put("apiTime", loadTimes.first);
                }
                if (loadTimes.second != null) {
                    properties.put("loadTime", loadTimes.second);
                }
            }
            Analytics.trackSystemEvent("Plotline Study Shown", properties, labels);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onFailure(String message) {
        DebugHelper.log("Failed to load campaign: " + message);
        DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, Params.of("studyId", this.studyId));
        // The same failure goes both to the debug channel and to the analytics channel, keyed by
        // studyId.
        DebugHelper.sendAnalyticsEvent(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, new LinkedHashMap(Params.of("studyId", this.studyId)));
        // Track.showCampaigns sets this flag before loading the assets. Clearing it lets later
        // studies and stories show.
        Plotline.getInstance().setStudyShown(false);
    }
}
