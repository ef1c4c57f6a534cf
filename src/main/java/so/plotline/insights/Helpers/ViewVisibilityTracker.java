/*
 * Meters how much of one Android view is on screen and runs queued actions once it has stayed at
 * or above a fraction threshold for a set time. enqueue adds an action and registers scroll and
 * pre-draw listeners. Each of those callbacks, and each reportVisibility call, runs
 * checkVisibility, which starts or cancels a single delayed check on the main-looper handler. When
 * that check fires with the view still visible, flushActions runs all queued actions and detaches.
 * Visibility comes from the view's visible rect, or permanently from reported values once any are
 * reported or telemetryOnly is set.
 */
package so.plotline.insights.Helpers;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs queued actions after a view has been at least {@code threshold} visible for a continuous
 * period of {@code durationMs}.
 *
 * <p>Visibility is the visible area of the view's global visible rect divided by the view's
 * area, or the fraction passed to {@link #reportVisibility} once visibility is reported.
 */
public class ViewVisibilityTracker {

    public final View view;
    public final double threshold;
    public final long durationMs;
    public final Handler handler;
    public final List<Runnable> pendingActions = new ArrayList<>();
    // Keys of actions already queued: an action is queued at most once per key.
    public final Set<String> seenKeys = new HashSet<>();
    /**
     * Start of the current visible run; 0 means no run is in progress.
     */
    public long visibleSinceMs = 0L;
    /**
     * Whether the two tree listeners are currently registered.
     */
    public boolean attached = false;

    // Reported visibility. Once `reported` is set, these values replace native metering.
    public boolean reported = false;
    public double visibleFraction = 0.0;
    public boolean obscured = false;

    public ViewTreeObserver.OnScrollChangedListener scrollListener;
    public ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * The one delayed check for the current visible run, or null when none is posted.
     */
    public Runnable pendingCheck;

    public ViewVisibilityTracker(View view, double threshold, long durationMs, boolean telemetryOnly) {
        this.view = view;
        // Compared as is against a visible fraction between 0 and 1.
        this.threshold = threshold;
        this.durationMs = durationMs;
        this.handler = new Handler(Looper.getMainLooper());
        // When set, visibility is taken only from reportVisibility and never metered natively.
        this.reported = telemetryOnly;
    }

    /**
     * Queue an action to run once this view has been visible for the configured duration.
     *
     * @param key optional dedup key: when non-null and an action was already queued under that
     *            key, the action is dropped. {@code null} = no dedup.
     */
    public void enqueue(String key, Runnable saveAction) {
        try {
            if (saveAction == null) return;
            // seenKeys is never cleared, so a key stays used even after its action has run or the
            // tracker has detached.
            if (key != null && !seenKeys.add(key)) return;  // already queued/fired this lifetime
            pendingActions.add(saveAction);
            // Attaching here means listeners exist only while actions are waiting; the immediate
            // check starts a run if the view is already visible.
            attach();
            checkVisibility();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Records externally reported visibility, which replaces native metering from now on.
     */
    public void reportVisibility(double visibleFraction, boolean obscured) {
        // Nothing resets this flag, so after one report the view rect is never metered again.
        this.reported = true;
        this.visibleFraction = visibleFraction;
        this.obscured = obscured;
        checkVisibility();
    }

    public void checkVisibility() {
        try {
            // With nothing queued, no run is started or timed.
            if (pendingActions.isEmpty()) return;

            if (isVisibleNow()) {
                // Only the start of a run schedules the timer; later visible checks leave it
                // running, so it fires durationMs after the run began.
                if (visibleSinceMs == 0L) {
                    visibleSinceMs = System.currentTimeMillis();
                    scheduleCheck();
                }
            } else if (visibleSinceMs != 0L) {
                visibleSinceMs = 0L;
                if (pendingCheck != null) {
                    handler.removeCallbacks(pendingCheck);
                    pendingCheck = null;
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void detach() {
        try {
            if (pendingCheck != null) {
                handler.removeCallbacks(pendingCheck);
                pendingCheck = null;
            }
            // The run is reset even when no listeners are attached.
            visibleSinceMs = 0L;
            if (!attached) return;

            ViewTreeObserver vto = view.getViewTreeObserver();
            // Listeners can only be removed from a live observer; if the observer is gone, the
            // references are still dropped and the tracker counts as detached.
            if (vto != null && vto.isAlive()) {
                if (scrollListener != null) vto.removeOnScrollChangedListener(scrollListener);
                if (preDrawListener != null) vto.removeOnPreDrawListener(preDrawListener);
            }
            scrollListener = null;
            preDrawListener = null;
            attached = false;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public final void attach() {
        if (attached) return;
        try {
            ViewTreeObserver vto = view.getViewTreeObserver();
            // If the observer is not alive, attached stays false, so a later enqueue tries again.
            if (vto == null || !vto.isAlive()) return;
            scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    checkVisibility();
                }
            };
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    checkVisibility();
                    // Returning true lets the draw go ahead; the listener only observes.
                    return true;
                }
            };
            vto.addOnScrollChangedListener(scrollListener);
            vto.addOnPreDrawListener(preDrawListener);
            attached = true;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public final boolean isVisibleNow() {
        try {
            if (!reported) {
                // No reported visibility: meter it from the view's on-screen rect.
                if (!view.isShown()) return false;
                // Without window focus, for example while a dialog covers the window, the view
                // does not count as visible.
                if (!view.hasWindowFocus()) return false;
                int width = view.getWidth();
                int height = view.getHeight();
                if (width <= 0 || height <= 0) return false;
                Rect rect = new Rect();
                // Example: a 100x200 view whose visible rect is 100x100 gives 10000 / 20000 = 0.5,
                // which passes a threshold of 0.5.
                if (!view.getGlobalVisibleRect(rect)) return false;  // entirely scrolled off
                return (double) Math.max(0, rect.width()) * Math.max(0, rect.height())
                        / ((double) width * height) >= threshold;
            }
            // An obscured report fails whatever fraction was reported.
            if (obscured) return false;
            return visibleFraction >= threshold;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return false;
        }
    }

    public final void scheduleCheck() {
        // Any earlier delayed check is cancelled so only one can fire.
        if (pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
        }
        pendingCheck = new Runnable() {
            @Override
            public void run() {
                try {
                    pendingCheck = null;
                    // Visibility is checked again when the timer fires; if it is lost, the run
                    // resets and a later check must start a new one.
                    if (!isVisibleNow()) {
                        visibleSinceMs = 0L;
                        return;
                    }
                    flushActions();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        };
        handler.postDelayed(pendingCheck, durationMs);
    }

    public final void flushActions() {
        try {
            // Copying and clearing first means an action that enqueues another starts a fresh
            // queue instead of changing the list being run.
            List<Runnable> actions = new ArrayList<>(pendingActions);
            pendingActions.clear();
            visibleSinceMs = 0L;
            // Listeners are removed before the actions run, because nothing is waiting any more.
            detach();
            for (Runnable action : actions) {
                try {
                    // Each action runs in its own try, so one failing action does not stop the
                    // rest.
                    action.run();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
