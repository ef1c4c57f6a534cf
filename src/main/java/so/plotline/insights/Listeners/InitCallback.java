package so.plotline.insights.Listeners;

/** Told once the config has been applied; added by the host through Plotline.addInitCallback. */
public interface InitCallback {
    void onInitialized();
}
