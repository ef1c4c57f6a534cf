package so.plotline.insights.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Pair;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.Plotline;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    @Test
    public void pageScriptsTrackAndAskThroughTheBridge() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        WebBridge.getInstance().attachWebView(webView, activity);
        WebBridge.NativeInterface bridge = (WebBridge.NativeInterface) shadowOf(webView).getJavascriptInterface("PlotlineNative");

        Plotline.getInstance().setInitialized(false);
        Plotline.getInstance().clearPreInitEvents();
        bridge.track("Signed up", "{\"plan\":\"pro\"}");
        Pair<String, JSONObject> queued = Plotline.getInstance().getPreInitEvents().iterator().next();
        assertEquals("Signed up", queued.first);
        assertEquals("pro", queued.second.getString("plan"));

        Plotline.getInstance().setStudyShown(true);
        assertTrue(bridge.isPlotlineVisible());
        Plotline.getInstance().setStudyShown(false);
    }
}
