package so.plotline.insights.FlowViews;

/** Told when an asset (a Lottie animation) has loaded. */
public interface LoadedListener {
    default void onLoaded() {
    }
}
