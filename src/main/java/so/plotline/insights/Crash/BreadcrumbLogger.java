package so.plotline.insights.Crash;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayDeque;

import so.plotline.insights.Helpers.DebugHelper;

/** Keeps the last events and screens, so a crash report shows what led up to it. */
public class BreadcrumbLogger {
    public static final int MAX_BREADCRUMBS = 50;
    static final ArrayDeque<JSONObject> breadcrumbs = new ArrayDeque<>();

    public static void logEvent(String name) {
        add("event", name);
    }

    public static void logScreen(String name) {
        add("screen", name);
    }

    /** The oldest breadcrumb makes room once the list is full. */
    static synchronized void add(String type, String name) {
        try {
            breadcrumbs.addLast(new JSONObject().put("type", type).put("name", name)
                    .put("time", System.currentTimeMillis()));
            while (breadcrumbs.size() > MAX_BREADCRUMBS) breadcrumbs.removeFirst();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** The breadcrumbs, oldest first. */
    public static synchronized JSONArray getBreadcrumbs() {
        return new JSONArray(breadcrumbs);
    }
}
