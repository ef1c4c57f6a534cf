package so.plotline.insights.Tasks;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import so.plotline.insights.ActivityCallback;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Network.ResponseCallback;
import so.plotline.insights.Plotline;

/**
 * Periodic polling for widget updates.
 * - Reschedules itself before any later check can end the loop.
 * - Polls only while the app is in the foreground (test users are not gated).
 * - Generation check drops stale async callbacks after stop().
 */
public class WidgetPoller {

    /**
     * A single thread means scheduled polls never run at the same time as each other.
     */
    public static final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor();
    public static ScheduledFuture<?> pendingPoll = null;
    public static volatile boolean polling = false;
    public static volatile int generation = 0;                 // incremented by stop()
    public static volatile long lastPollMillis = 0L;

    /** Start the recurring poll. Safe to call multiple times. */
    public static void start() {
        try {
            // stop() bumps the generation first, so callbacks from the previous run are ignored,
            // and any earlier pending poll is cancelled.
            stop();
            long intervalMs = Plotline.getInstance().getWidgetPollIntervalMs();
            if (intervalMs <= 0) return;
            polling = true;
            schedulePoll(intervalMs);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Catch-up poll if polling is active, the SDK is initialized and the interval
     * has elapsed since the last poll.
     */
    public static void resumeIfDue() {
        try {
            Plotline plotline = Plotline.getInstance();
            long intervalMs = plotline.getWidgetPollIntervalMs();
            if (intervalMs <= 0) return;                                 // polling disabled
            if (!polling) return;                                        // stopped
            if (!Boolean.TRUE.equals(plotline.getInitialized())) return; // not init'd yet
            if (System.currentTimeMillis() - lastPollMillis < intervalMs) return; // polled within the interval

            // The interval is measured from lastPollMillis, which is set only when a fetch is
            // actually sent. For example, with a 60000 ms interval and a last fetch 90000 ms ago,
            // a poll runs at once.
            schedulePoll(0); // catch up now; pollWidgets() re-arms the interval.
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static synchronized void schedulePoll(long delayMs) {
        try {
            // A poll still running when stop() came does not arm the timer again.
            if (!polling) return;
            // This cancels any earlier pending poll, so there is at most one scheduled poll at a
            // time. A catch-up with delay 0 replaces the interval timer and does not add a second
            // one.
            if (pendingPoll != null) pendingPoll.cancel(false);
            pendingPoll = executor.schedule(WidgetPoller::pollWidgets, delayMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** Stop polling; bump generation so in-flight callbacks are dropped. */
    public static synchronized void stop() {
        generation++;
        polling = false;
        try {
            if (pendingPoll != null) pendingPoll.cancel(false);
            pendingPoll = null;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** Records the current time as the last poll time. */
    public static void markPolled() {
        lastPollMillis = System.currentTimeMillis();
    }

    public static void pollWidgets() {
        try {
            Plotline plotline = Plotline.getInstance();

            // Re-read for config changes
            long intervalMs = plotline.getWidgetPollIntervalMs();
            if (intervalMs <= 0) return; // feature disabled

            // Reschedule FIRST so no later return ends the loop.
            schedulePoll(intervalMs);

            if (!Boolean.TRUE.equals(plotline.getInitialized())) return;

            // Foreground gate: production polls only while the user is in the foreground. (Test users: don't gate)
            ActivityCallback ac = plotline.getActivityCallback();
            // A missing ActivityCallback counts as background, so non-test users do not poll
            // before it exists.
            boolean notForeground = ac == null || ac.isInBackground();
            if (!Boolean.TRUE.equals(plotline.getIsTestUser()) && notForeground) return;

            // The generation is captured before the request starts, so a stop() (or a start(),
            // which calls stop()) that happens while the fetch is in flight makes this callback's
            // value differ from getGeneration(), and the result is dropped.
            final int capturedGeneration = generation;
            lastPollMillis = System.currentTimeMillis();
            ApiClient.fetchWidgets(new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject widgets) {
                    // Stale result from before a stop()? Ignore entirely.
                    if (capturedGeneration != WidgetPoller.getGeneration()) return;
                    SdkInitTask.applyWidgetSettings(widgets);
                }

                @Override
                public void onFailure() {
                    // Polling continues on failure.
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static int getGeneration() {
        return generation;
    }
}
