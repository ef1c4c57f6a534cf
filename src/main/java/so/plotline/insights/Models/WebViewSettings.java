package so.plotline.insights.Models;

import org.json.JSONObject;

/** The "webViewSettings" of a layout. No member is read yet, so nothing is parsed. */
public class WebViewSettings {
    public WebViewSettings() {
    }

    public WebViewSettings(JSONObject settings) {
    }
}
