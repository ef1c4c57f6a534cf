package so.plotline.insights.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.CustomEvent;
import so.plotline.insights.Network.EventSender;
import so.plotline.insights.Plotline;

/**
 * The batch uploader for metric events: events wait in memory until the batch is full, the wait
 * time has passed, or the app goes to the background (ActivityCallback.endSession).
 */
public class EventTaskQueue {
    public final int maxEventsBatch;
    public final int maxEventsWaitTime;
    public final List<CustomEvent> pending = new ArrayList<>();
    public final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public EventTaskQueue(int maxEventsBatch, int maxEventsWaitTime) {
        this.maxEventsBatch = maxEventsBatch;
        this.maxEventsWaitTime = maxEventsWaitTime;
        timer.scheduleWithFixedDelay(this::upload, maxEventsWaitTime, maxEventsWaitTime, TimeUnit.SECONDS);
    }

    /** Queues the event on the configured uploader; without one (metrics off) it is dropped. */
    public static void enqueue(CustomEvent event) {
        EventTaskQueue queue = Plotline.getInstance().getEventsBatchUploader();
        if (queue != null) queue.add(event);
    }

    public void add(CustomEvent event) {
        boolean full;
        synchronized (pending) {
            pending.add(event);
            full = pending.size() >= maxEventsBatch;
        }
        if (full) upload();
    }

    public void upload() {
        JSONArray events = new JSONArray();
        synchronized (pending) {
            if (pending.isEmpty()) return;
            try {
                for (CustomEvent event : pending) {
                    events.put(new JSONObject().put("eventName", event.eventName).put("properties", event.properties));
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            pending.clear();
        }
        EventSender.send(events, null);
    }
}
