package so.plotline.insights.Helpers;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Plotline;
import so.plotline.insights.Models.CustomEvent;
import so.plotline.insights.Network.EventSender;
import so.plotline.insights.Tasks.EventTaskQueue;

public class DebugHelper {

    // This is thread for firing debug events asynchronously
    public static HandlerThread thread;
    public static Handler handler;
    /**
     * Recreates the thread and handler when none exists or the previous thread has died, so
     * `handler` always points at a live looper after this call; an existing live thread is reused.
     */
    public static synchronized void startThread() {
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("DebugEventThread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    // ---- Analytics dedup ----
    //
    // Once an analytics event has fired for a given (event code, identifying
    // properties) combination, all repeat firings of that exact combination
    // are suppressed for the remainder of the process's lifetime.
    //
    // The guard is process-wide. Keys are kept in memory only, so app process
    // death resets it.
    public static final ConcurrentHashMap<String, Boolean> loggedEventKeys = new ConcurrentHashMap<>();

    /**
     * Only the four slot properties feed the key; any other entries in the map never make an event
     * count as new. Example: code X with flowId=f1 and stepId=s2 gives "X:f1:s2::".
     */
    public static String buildAnalyticsKey(AnalyticsCode code, Map<String, String> identifyingProperties) {
        // Fixed slot order — flowId, stepId, studyId, reason — so the same
        // property set always produces the same key, regardless of the order
        // in which the caller built the map. This helper always emits a
        // 4-slot key; absent / null values are rendered as the empty string.
        StringBuilder sb = new StringBuilder(code.name());
        String[] slots = new String[]{"flowId", "stepId", "studyId", "reason"};
        for (String key : slots) {
            String value = (identifyingProperties != null) ? identifyingProperties.get(key) : null;
            sb.append(":").append(value != null ? value : "");
        }
        return sb.toString();
    }

    /**
     * Keys are never removed, so the map grows by one entry per distinct key for the life of the
     * process.
     */
    public static boolean isFirstOccurrence(String key) {
        // putIfAbsent returns null iff the mapping was absent (and is now set).
        // Atomic, thread-safe.
        return loggedEventKeys.putIfAbsent(key, Boolean.TRUE) == null;
    }

    /**
     * Output is gated on the debug flag and prefixed with the current epoch milliseconds, e.g.
     * "1700000000000, message".
     */
    public static void log(String message) {
        if(Plotline.getInstance().getShouldEnableDebug()) {
            Long timeStamp = System.currentTimeMillis();
            Log.d("Plotline", timeStamp + ", " + message);
        }
    }

    /**
     * Writes the full stack trace as a single debug line, and only when debug is enabled.
     */
    public static void logException(Exception ex) {
        if(Plotline.getInstance().getShouldEnableDebug()) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            Long timeStamp = System.currentTimeMillis();
            Log.d("Plotline", timeStamp + ", " + exceptionAsString);
        }
    }

    /**
     * Same output as logException, but it takes any Throwable, including Errors.
     */
    public static void logThrowable(Throwable ex) {
        if(Plotline.getInstance().getShouldEnableDebug()) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            Long timeStamp = System.currentTimeMillis();
            Log.d("Plotline", timeStamp + ", " + exceptionAsString);
        }
    }

    /// Wraps the passed info into a custom event named `eventName` with the property `category`
    /// and the given non-null properties
    /// If it's a metric, then it sends this event to the server immediately
    /// Otherwise, if all metric events are tracked, it forwards the event to `MetricTaskQueue` to queue up and send
    public static void sendEventAsync(String eventName, String category, Map<String, ?> properties) {
        // Initialise the Handler
        startThread();
        // The properties map is read when the posted task runs on the debug thread, not at call
        // time, so later changes by the caller can show up in the event.
        handler.post(() -> {
            try {
                JSONArray events = new JSONArray();
                JSONObject eventJson = new JSONObject().put("eventName", eventName);

                JSONObject jsonProperties = new JSONObject();
                // "category" is put first, so a caller property with the key "category" replaces
                // it. Null values are dropped, not sent as JSON null.
                jsonProperties.put("category", category);
                if(properties != null && !properties.isEmpty()) {
                    for(String key : properties.keySet()) {
                        Object value = properties.get(key);
                        if(value != null) {
                            jsonProperties.put(key, value);
                        }
                    }
                }
                eventJson.put("properties", jsonProperties);

                // A metric event is sent at once as a one-element array with no callback.
                // Otherwise it is queued only when the metric type is "ALL"; in every other case
                // it is dropped.
                if (Plotline.getInstance().getMetricEvents().contains(eventName)) {
                    events.put(eventJson);
                    EventSender.send(events, null);
                } else if (Plotline.getInstance().getMetricEventsType().equals("ALL")) {
                    EventTaskQueue.enqueue(new CustomEvent(eventJson));
                }
            } catch (Exception ex) {
                DebugHelper.logException(ex);
            }
        });
    }

    /**
     * The JSON category is the code's enum name. Nothing is sent unless debug events are enabled.
     */
    public static void sendDebugEvent(DebugCode code, Map<String, String> debugParams) {
        try {
            if(Plotline.getInstance().getShouldEnableDebugEvents()) {
                sendEventAsync("Plotline Debug Event", code.name(), debugParams);
            }
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
    }

    /**
     * Any failure while reading the enabled list counts as disabled, so analytics never fire on
     * error.
     */
    public static boolean isAnalyticsEnabled(AnalyticsCode code) {
        try {
            return Plotline.getInstance().getEnabledAnalyticsCodes().contains(code.name());
        } catch(Exception ex) {
            return false;
        }
    }

    /**
     * The enabled check runs before the dedup key is recorded, so while a code is disabled its
     * keys stay unrecorded and it can still fire once after being enabled.
     */
    public static void sendAnalyticsEvent(AnalyticsCode code, Map<String, Object> metricProperties) {
        try {
            // We need to check if the event is enabled or not
            if(!isAnalyticsEnabled(code)) { return; }

            // Convert the non-null metricProperties values to strings
            // to build the identifying properties for the dedup key.
            Map<String, String> identifyingProperties = new HashMap<>();
            // The values are turned into strings only for the key. The event itself still carries
            // the original objects.
            if (metricProperties != null) {
                for (String key : metricProperties.keySet()) {
                    Object value = metricProperties.get(key);
                    if (value != null) {
                        identifyingProperties.put(key, value.toString());
                    }
                }
            }

            // Dedup check on (code, identifyingProperties). If we
            // have already seen this exact tuple in this process, suppress
            // the repeat firing.
            String key = buildAnalyticsKey(code, identifyingProperties);
            // The key is recorded before the event is built or sent, so a send that fails later
            // still suppresses any repeat.
            if (!isFirstOccurrence(key)) {
                return;
            }

            // Fire the analytics event.
            sendEventAsync("Plotline Analytics Event", code.name(), metricProperties);
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
    }
}
