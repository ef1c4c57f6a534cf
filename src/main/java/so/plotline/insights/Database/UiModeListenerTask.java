package so.plotline.insights.Database;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches some attribute keys: each identify that sets one of them to a value other than the last
 * one seen here (the first value seen counts as a change) reports the changed keys with their new
 * values, on the identifying thread. The owner is held weakly: once it is gone, the watch ends.
 */
public class UiModeListenerTask implements AttributeObserver.Listener {
    public interface Listener {
        void onChanged(Map<String, String> changedValues);
    }

    public final List<String> keys;
    public final WeakReference<Object> owner;
    public final Listener listener;
    public final Map<String, String> lastValues = new HashMap<>();

    public UiModeListenerTask(List<String> keys, Object owner, Listener listener) {
        this.keys = keys;
        this.owner = new WeakReference<>(owner);
        this.listener = listener;
    }

    public static void register(UiModeListenerTask task) {
        AttributeObserver.listeners.add(task);
    }

    @Override
    public void onAttributes(JSONObject attributes) {
        if (owner.get() == null) {
            AttributeObserver.listeners.remove(this);
            return;
        }
        if (attributes == null || keys == null) return;
        Map<String, String> changed = new HashMap<>();
        synchronized (lastValues) {
            for (String key : keys) {
                if (!attributes.has(key)) continue;
                String value = attributes.isNull(key) ? null : String.valueOf(attributes.opt(key));
                if (value != null && !value.equals(lastValues.get(key))) {
                    lastValues.put(key, value);
                    changed.put(key, value);
                }
            }
        }
        if (!changed.isEmpty()) listener.onChanged(changed);
    }
}
