package so.plotline.insights.Helpers;

/** A widget view that renders anew when CacheManager tells it to. */
public interface RefreshListener {
    void onRefresh();
}
