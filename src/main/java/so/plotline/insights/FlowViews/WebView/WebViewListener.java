package so.plotline.insights.FlowViews.WebView;

/** Told by a layout's web view when its page has loaded. */
public interface WebViewListener {
    void onLoaded();
}
