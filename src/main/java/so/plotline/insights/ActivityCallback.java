/*
 * Tracks which activity is in front and whether the app is in the foreground, driven by Android
 * activity lifecycle and configuration callbacks. Start and stop calls keep a count of started
 * activities. When the count drops to zero, a task posted 200 ms later on the main looper marks
 * the app backgrounded and ends the session, unless another start cancels it first. Each resume
 * records the activity, logs and tracks the screen, and launches an element search that the next
 * pause cancels; it also installs a back-press callback. Resume, pause and session-end listeners
 * are held through weak references and run after that built-in work, and activities of type
 * PlotlinePushActivity are ignored on resume and pause.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Crash.BreadcrumbLogger;
import so.plotline.insights.FlowViews.FlowDialog;
import so.plotline.insights.FlowViews.Stories.StoryDialog;
import so.plotline.insights.Helpers.ConnectivityHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Tasks.ElementSearchTask;
import so.plotline.insights.Tasks.TaskExecutor;
import so.plotline.insights.Tasks.WidgetPoller;

public class ActivityCallback implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    public Activity currentActivity;
    /**
     * Weak references do not keep the runnables alive; once collected, an entry stays in the list
     * but is skipped because get() returns null. Copy-on-write lets a listener add or remove
     * entries while the list is being iterated, since iteration walks a snapshot.
     */
    public List<WeakReference<Runnable>> resumeListeners = new CopyOnWriteArrayList<>();
    public List<WeakReference<Runnable>> pauseListeners = new CopyOnWriteArrayList<>();
    public List<WeakReference<Runnable>> sessionEndListeners = new CopyOnWriteArrayList<>();

    /**
     * Stays UNDEFINED until the first configuration change, so that first change only records the
     * orientation and sends no event.
     */
    public int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

    // Number of started activities
    public int activeActivityCount = 0;
    /**
     * Volatile so a write from one thread is visible to reads on other threads without locking.
     */
    public volatile boolean inBackground = true;
    // pending runnable that marks the app as backgrounded; cancelled when an activity starts
    public Runnable backgroundRunnable = null;
    // Posts and cancels it on the main thread, whichever activity's window is attached.
    public final Handler backgroundHandler = new Handler(Looper.getMainLooper());
    // The back-press callback added at the last resume; removed when the next one is added.
    public OnBackPressedCallback backPressedCallback;

    /**
     * Sends an event named after the current screen only when a tracker exists and is enabled; any
     * exception is logged and swallowed.
     */
    public static void sendCurrentScreenEvent() {
        try {
            if (AppStateManager.getInstance().eventTracker != null && AppStateManager.getInstance().eventTracker.isEnabled()) {
                AppStateManager.getInstance().eventTracker.trackEvent(AppStateManager.getCurrentScreenName(), null, null, null, null, true, true);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void addResumeListener(WeakReference<Runnable> listener) {
        try {
            resumeListeners.add(listener);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * WeakReference does not override equals, so removal only succeeds when the same reference
     * object passed to the add call is given back, not a new reference to the same runnable.
     */
    public void removeResumeListener(WeakReference<Runnable> listener) {
        try {
            resumeListeners.remove(listener);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void addPauseListener(WeakReference<Runnable> listener) {
        try {
            pauseListeners.add(listener);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void removePauseListener(WeakReference<Runnable> listener) {
        try {
            pauseListeners.remove(listener);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void addSessionEndListener(WeakReference<Runnable> listener) {
        try {
            sessionEndListeners.add(listener);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void removeSessionEndListener(WeakReference<Runnable> listener) {
        try {
            sessionEndListeners.remove(listener);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        try {
            // The first start after being backgrounded re-checks push permission when syncing is
            // enabled and resumes widget polling if it is due.
            activeActivityCount++;
            if (inBackground) {
                inBackground = false;
                if (Plotline.getInstance().getShouldSyncPushPermission())
                    PlotlinePush.checkPushNotificationPermission(activity.getApplicationContext());
                WidgetPoller.resumeIfDue();
            }

            // A stop that brought the count to zero posted a delayed background task; a start
            // within those 200 ms cancels it, so the session does not end and inBackground stays
            // false.
            if (backgroundRunnable != null) {
                backgroundHandler.removeCallbacks(backgroundRunnable);
                backgroundRunnable = null;
            }
        } catch (Exception e) {}
    }

    public void onConfigurationChanged (@NonNull Configuration newConfig) {
        try {
            final int newOrientation = newConfig.orientation;

            // Example: portrait to landscape sends the screen event and stores landscape;
            // repeating the same orientation sends nothing.
            if (lastOrientation != Configuration.ORIENTATION_UNDEFINED && newOrientation != lastOrientation) {
                sendCurrentScreenEvent();
            }

            lastOrientation = newOrientation;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onLowMemory() { }

    @Override
    public void onTrimMemory(int level) { }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (activity instanceof PlotlinePushActivity) return;

        handleResume(activity);

        // check for runnables
        try {
            // Runs after handleResume, so listeners see the new current activity; an exception in
            // one listener is caught outside the loop and skips the remaining listeners.
            for (WeakReference<Runnable> weakReference : resumeListeners) {
                final Runnable runnable = weakReference.get();
                if (runnable != null)
                    runnable.run();
            }
            return;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void handleResume(Activity activity) {
        try {
            // Assigned before the null check, so a null activity clears the stored one.
            currentActivity = activity;

            if (activity == null) {
                return;
            }

            inBackground = false;
            // If resume is seen before the start was counted, the count is raised to 1 so the
            // matching stop brings it to 0 rather than -1.
            if (activeActivityCount < 1) {
                activeActivityCount = 1; // Handle case when this runs before onActivityStart
            }

            BreadcrumbLogger.logScreen(activity.getLocalClassName());
            // For the NATIVE framework the page is the activity class name; otherwise the stored
            // current page is tracked only when it is non-empty.
            if (Plotline.getInstance().getFramework().equals("NATIVE"))
                Plotline.trackPage(activity.getLocalClassName());
            else if (!Plotline.getInstance().getCurrentPage().isEmpty())
                Plotline.trackPage(Plotline.getInstance().getCurrentPage()); // send current page

            AppStateManager.getInstance().setActivity(activity);
            // Looks for the flows bound to this screen or to an element on it, until the pause.
            ElementSearchTask search = new ElementSearchTask(activity);
            // Stored so onActivityPaused can cancel this search.
            Plotline.getInstance().elementSearchTask = search;
            TaskExecutor.execute(search);

            DebugHelper.log("Activity onResume:" + activity.getLocalClassName());
            // Add an On BackPressed Handler
            if (activity instanceof FragmentActivity && !Plotline.getInstance().getShouldDisableBackPressedListener()) {
                FragmentActivity fragmentActivity = (FragmentActivity) activity;
                // The previous callback is removed first so that only one such callback stays
                // registered, even when it belonged to another activity.
                if (backPressedCallback != null) backPressedCallback.remove();
                fragmentActivity.getOnBackPressedDispatcher().addCallback(backPressedCallback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // @hasPassthroughBackPressed: whether or not Plotline should pass on this onBackPressed call to user
                        // @hasStudyShown: whether or not Plotline stories is launched
                        boolean hasPassthroughBackPressed = Plotline.getInstance().getShouldPassthroughBackClicked();
                        boolean hasStudyShown = Plotline.getInstance().getStudyShown();

                        sendCurrentScreenEvent();

                        // Remove this onBackPressedCallback
                        this.setEnabled(false);

                        // Because the callback was just disabled, calling onBackPressed reaches
                        // the next enabled callback or the default behaviour instead of
                        // re-entering this handler. The press is forwarded when passthrough is set
                        // or no study is shown; otherwise it is consumed here.
                        if (hasPassthroughBackPressed || !hasStudyShown) {
                            // Trigger a onBackPressed call
                            try {
                                fragmentActivity.onBackPressed();
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }

                        // Re-enabled 200 ms later on the looper of the thread handling the press;
                        // a second press inside that window bypasses this callback.
                        new Handler().postDelayed(() -> {
                            try {
                                this.setEnabled(true);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }, 200);
                    }
                });
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (activity instanceof PlotlinePushActivity) return;

        try {
            FlowStep currentStep = AppStateManager.getInstance().currentStep;
            boolean hasInternet = ConnectivityHelper.isConnected();

            // Sync the current screen when there is no internet and the current step is not the one with stepId -1
            if (!hasInternet && ((currentStep == null || !"-1".equals(currentStep.stepId)))) {
                sendCurrentScreenEvent();
            }

            // Stops the element search started by the matching resume.
            if (Plotline.getInstance().getElementSearchTask() != null) Plotline.getInstance().getElementSearchTask().cancel(true);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        // check for listeners
        try {
            // Same pattern as resume: listeners run after the built-in pause work, and one failing
            // listener skips the rest.
            for (WeakReference<Runnable> weakReference : pauseListeners) {
                final Runnable runnable = weakReference.get();
                if (runnable != null)
                    runnable.run();
            }
            return;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Check if the app is in foreground or background
        try {
            // Example: with one started activity, a stop takes the count to 0 and schedules the
            // background task; a start within 200 ms cancels it.
            activeActivityCount--;
            if (activeActivityCount == 0) {
                backgroundRunnable = () -> {
                    try {
                        // Set before endSession so listeners that check isInBackground already see
                        // the app as backgrounded.
                        inBackground = true;
                        endSession();
                    } catch (Exception e) {}
                };

                backgroundHandler.postDelayed(backgroundRunnable, 200);
            }
        } catch (Exception e) { }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Drops references to the destroyed activity held by the dialogs and the state manager.
        StoryDialog.clearActivity(activity);
        FlowDialog.clearActivity(activity);
        AppStateManager.getInstance().removeActivity(activity);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * Handles the case when the app goes from foreground to background.
     */
    public final void endSession() {
        try {
            // Resets the session count, uploads batched events when an uploader exists, then runs
            // the session-end listeners; an exception at any step silently skips the steps after
            // it.
            Plotline.getInstance().resetSessionCount();
            if (Plotline.getInstance().getEventsBatchUploader() != null) {
                Plotline.getInstance().getEventsBatchUploader().upload();
            }
            for (WeakReference<Runnable> weakReference : sessionEndListeners) {
                final Runnable runnable = weakReference.get();
                if (runnable != null)
                    runnable.run();
            }
        } catch (Exception e) { }
    }

    public List<Fragment> getFragments() {
        // Always returns a new list, left empty when there is no current activity, when it is not
        // a FragmentActivity, or when reading the support fragment manager fails.
        final List<Fragment> fragments = new ArrayList<>();
        try {
            // Check if activity is a fragmentActivity
            final Activity activity = currentActivity;
            if (activity != null && activity instanceof FragmentActivity) {
                fragments.addAll(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return fragments;
    }
}
