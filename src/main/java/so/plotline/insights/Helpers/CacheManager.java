package so.plotline.insights.Helpers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the refresh listeners of the widget views, weakly, so a view gone is not kept. */
public class CacheManager {
    public static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public final List<WeakReference<RefreshListener>> listeners = new CopyOnWriteArrayList<>();

    public void register(WeakReference<RefreshListener> listener) {
        if (listener != null) listeners.add(listener);
    }

    /** Tells every live widget view to render anew. */
    public void refresh() {
        for (WeakReference<RefreshListener> listener : listeners) {
            RefreshListener refreshListener = listener.get();
            if (refreshListener != null) refreshListener.onRefresh();
        }
    }
}
