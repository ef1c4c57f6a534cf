/*
 * Passes each attributes object to every registered listener in list order. A listener that throws
 * is logged and the rest still run. The copy-on-write list lets listeners be added during a
 * notify.
 */
package so.plotline.insights.Database;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import so.plotline.insights.Helpers.DebugHelper;

/** Tells the parts that watch user attributes about each identify call. */
public class AttributeObserver {
    public interface Listener {
        void onAttributes(JSONObject attributes);
    }

    public static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void notifyAttributes(JSONObject attributes) {
        for (Listener listener : listeners) {
            try {
                listener.onAttributes(attributes);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }
}
