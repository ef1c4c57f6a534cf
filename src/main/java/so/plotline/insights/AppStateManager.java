package so.plotline.insights;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Tasks.SessionRecorder;

/** App-wide state of the library (one instance). */
public class AppStateManager {
    private static volatile AppStateManager instance;

    public static AppStateManager getInstance() {
        if (instance == null) {
            synchronized (AppStateManager.class) {
                if (instance == null) instance = new AppStateManager();
            }
        }
        return instance;
    }

    /** What a step view reports when one of its actions is used. */
    public interface ActionCallback {
        void handle(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed);
    }

    /** An action callback of one widget: hands each action on with the widget it came from. */
    public static class ActionSink implements ActionCallback {
        public final String widgetId;
        public final String widgetKey;
        public final ActionCallback delegate;

        public ActionSink(String widgetId, String widgetKey, ActionCallback delegate) {
            this.widgetId = widgetId;
            this.widgetKey = widgetKey;
            this.delegate = delegate;
        }

        @Override
        public void handle(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
            delegate.handle(stepId, action, effect, target, platform, requireDismiss, isDismissed);
        }
    }

    /** Sends the screen the user is on as a page event, while the library runs. */
    public static class ScreenEventTracker {
        public boolean isEnabled() {
            return Boolean.TRUE.equals(Plotline.getInstance().getInitialized());
        }

        public void trackEvent(String screenName, JSONObject properties, String elementId, String fragmentId, View view, boolean isScreen, boolean force) {
            if (screenName != null && !screenName.isEmpty()) Plotline.trackPage(screenName);
        }
    }

    public ScreenEventTracker eventTracker = new ScreenEventTracker();
    public WeakReference<Activity> activity = new WeakReference<>(null);
    public View triggerLoader;
    /** The flow step on screen, when a flow shows one. */
    public FlowStep currentStep;

    /** The page the user is on: the tracked page, else the current activity's name. */
    public static String getCurrentScreenName() {
        String page = Plotline.getInstance().getCurrentPage();
        if (page != null && !page.isEmpty()) return page;
        Activity current = getInstance().activity.get();
        return current == null ? "" : current.getLocalClassName();
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /** Forgets the activity when it is the one being destroyed. */
    public void removeActivity(Activity activity) {
        if (this.activity.get() == activity) this.activity = new WeakReference<>(null);
    }

    /** Shows a small spinner over the activity while a campaign's trigger is on its way. */
    public void showTriggerLoader(Activity activity) {
        endSession();
        try {
            ProgressBar spinner = new ProgressBar(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(spinner, params);
            triggerLoader = spinner;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** Ends the trigger session: the loader goes away. */
    public void endSession() {
        View loader = triggerLoader;
        triggerLoader = null;
        if (loader != null && loader.getParent() instanceof ViewGroup) {
            loader.post(() -> {
                if (loader.getParent() instanceof ViewGroup) ((ViewGroup) loader.getParent()).removeView(loader);
            });
        }
    }

    /**
     * Decides from the config's pageCaptureUsers whether this user's pages are captured, and hands
     * the decision to the session recorder. Shape: {"enabled": true, "userIds": ["u1", "u2"]}.
     * "enabled": false captures nobody; with "userIds", only the users listed are captured; a
     * missing key counts as no limit, so an empty object captures everyone.
     */
    public static void syncPageCaptureUsers(String userId) {
        JSONObject rule = Plotline.getInstance().getPageCaptureUsers();
        boolean captured = true;
        if (rule != null) {
            captured = rule.optBoolean("enabled", true);
            JSONArray userIds = rule.optJSONArray("userIds");
            if (captured && userIds != null) {
                captured = false;
                for (int i = 0; i < userIds.length(); i++) {
                    if (userIds.optString(i).equals(userId)) captured = true;
                }
            }
        }
        SessionRecorder.getInstance().userPagesCaptured = captured;
    }
}
