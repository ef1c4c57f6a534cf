package so.plotline.insights.Tasks;

import java.lang.ref.WeakReference;

import so.plotline.insights.Helpers.CacheManager;
import so.plotline.insights.Helpers.RefreshListener;

/** Run when a widget view is attached: drops the refresh listeners of widget views gone. */
public class WidgetCleanupTask {
    public static void cleanup() {
        for (WeakReference<RefreshListener> listener : CacheManager.getInstance().listeners) {
            if (listener.get() == null) CacheManager.getInstance().listeners.remove(listener);
        }
    }
}
