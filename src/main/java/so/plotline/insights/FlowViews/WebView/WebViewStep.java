package so.plotline.insights.FlowViews.WebView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import so.plotline.insights.Models.Layout;

/** A WEBVIEW layout: starts loading the layout's URL as soon as it is made, so it can be preloaded. */
public class WebViewStep extends WebView {
    public boolean preloaded = false;

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewStep(Context context, Layout layout) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        loadUrl(layout.value);
    }

    public void setPreloaded(boolean preloaded) {
        this.preloaded = preloaded;
    }
}
