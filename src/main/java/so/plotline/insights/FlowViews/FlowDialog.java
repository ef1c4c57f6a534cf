package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import org.json.JSONObject;

import java.util.List;

import so.plotline.insights.AppStateManager;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;
import so.plotline.insights.Track;

/**
 * Shows a flow's steps one at a time in a dialog over the current activity. The flow holds the
 * one campaign-on-screen slot (studyShown) from its launch until it closes. A step's action moves
 * on to the next step; END, REDIRECTANDEND, a dismissing action, or any action of the last step
 * closes the flow; first the action's effect is carried out as in the widget (REDIRECTANDEND
 * opens its target as a REDIRECT does).
 */
public class FlowDialog implements AppStateManager.ActionCallback {
    public final Activity activity;
    public final String flowId;
    public final List<FlowStep> steps;
    public final Dialog dialog;
    /** The step on screen; -1 before the first. */
    public int index = -1;
    public boolean closed = false;
    /** The flow on screen, if any. */
    public static volatile FlowDialog current;

    /** Builds the dialog, so it runs on the main thread. */
    public FlowDialog(Activity activity, String flowId, List<FlowStep> steps) {
        this.activity = activity;
        this.flowId = flowId;
        this.steps = steps;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnCancelListener(d -> close(false));
    }

    /**
     * Takes the campaign slot and starts the flow on the current activity: its steps' assets load,
     * then the first step shows. False, with nothing done, while another campaign is on screen (or
     * the library is disabled, as a story does) or when no usable activity is there.
     */
    public static boolean launch(Context context, String flowId, List<FlowStep> steps) {
        Activity current = Track.getCurrentActivity(context);
        final Activity activity = current != null ? current : Track.getCurrentActivity(null);
        if (steps == null || steps.isEmpty() || !Track.isActivityUsable(activity) || !Track.canShowStudy()) {
            return false;
        }
        Plotline.getInstance().setStudyShown(true);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            try {
                FlowDialog flow = new FlowDialog(activity, flowId, steps);
                FlowDialog.current = flow;
                ResourceLoader.loadFlowStepsAssets(activity, steps, new ResourceLoader.ResourceLoaderListener() {
                    @Override
                    public void onComplete() {
                        main.post(flow::next);
                    }

                    @Override
                    public void onFailure(String message) {
                        DebugHelper.log("Flow " + flowId + " not shown: " + message);
                        main.post(() -> flow.close(false));
                    }
                });
            } catch (Exception e) {
                DebugHelper.logException(e);
                Plotline.getInstance().getFlowStore().clearFlowProgress(flowId);
                Plotline.getInstance().setStudyShown(false);
            }
        });
        return true;
    }

    /** Shows the next step; past the last one the flow is completed. */
    public void next() {
        if (closed) return;
        try {
            if (index + 1 >= steps.size()) {
                close(true);
                return;
            }
            FlowStep step = steps.get(index + 1);
            View view = activity.isFinishing() ? null : StepViewFactory.createFlowView(dialog.getContext(), step, this);
            if (view == null) {
                close(false);
                return;
            }
            index++;
            AppStateManager.getInstance().currentStep = step;
            dialog.setContentView(view);
            if (!dialog.isShowing()) dialog.show();
            Analytics.trackSystemEvent("Plotline Flow Step Shown", properties(step), null);
        } catch (Exception e) {
            DebugHelper.logException(e);
            close(false);
        }
    }

    @Override
    public void handle(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
        if (closed) return;
        PlotlineWidget.carryOutEffect(activity, "REDIRECTANDEND".equals(effect) ? "REDIRECT" : effect, target, platform);
        if ("END".equals(effect) || "REDIRECTANDEND".equals(effect) || Boolean.TRUE.equals(requireDismiss) || Boolean.TRUE.equals(isDismissed)) {
            close(index >= steps.size() - 1);
        } else {
            next();
        }
    }

    /**
     * Frees the flow's state and the campaign slot, then tracks the flow as completed or dismissed
     * (nothing when no step was shown).
     */
    public void close(boolean completed) {
        if (closed) return;
        closed = true;
        if (current == this) current = null;
        AppStateManager.getInstance().currentStep = null;
        Plotline.getInstance().getFlowStore().clearFlowProgress(flowId);
        Plotline.getInstance().setStudyShown(false);
        try {
            if (dialog.isShowing()) dialog.dismiss();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        if (index < 0) return;
        Analytics.trackSystemEvent(completed ? "Plotline Flow Completed" : "Plotline Flow Dismissed", properties(steps.get(index)), null);
    }

    /** Closes the flow, when it is the one on screen, as dismissed: as its back key does. */
    public static void dismiss(String flowId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            FlowDialog flow = current;
            if (flow != null && flow.flowId.equals(flowId)) flow.close(false);
        });
    }

    /** Closes the flow shown on an activity that is being destroyed, which frees its slot. */
    public static void clearActivity(Activity activity) {
        FlowDialog flow = current;
        if (flow != null && flow.activity == activity) flow.close(false);
    }

    JSONObject properties(FlowStep step) {
        try {
            return new JSONObject().put("flowId", flowId).put("stepId", step.stepId);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
