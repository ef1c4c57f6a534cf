/*
 * Lets native code ask a page loaded in one shared WebView which elements with ids are visible,
 * and where they are. Each request method stores an ElementListener under a random request id,
 * then injects a JavaScript snippet that measures the page and calls back into NativeInterface,
 * which the page sees as window.PlotlineNative, passing that id along. The callback looks up the
 * listener, gives it the parsed result and drops the entry. All state lives in the lazily created
 * singleton: the bound WebView, the enabled flag, the screen key of the hosting Activity and the
 * map of pending listeners. attachWebView has to run before any request, because every request
 * method posts to the stored WebView.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.Plotline;

public class WebBridge {
    /**
     * Created on first use by getInstance and shared by every static method here.
     */
    public static WebBridge instance;
    public WebView webView;
    // Requests in the order they were made; the page answers on its own thread.
    public Map<String, ElementListener> listeners = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Turned on by attachWebView; isActiveOnCurrentPage reports false until then.
     */
    public boolean enabled = false;
    /**
     * Holds "a:" plus the hosting Activity's local class name, or "" when no Activity was found;
     * compared with Plotline's current page.
     */
    public String screenKey = "";

    /**
     * True only when a WebView has been attached and the current page key equals the key built in
     * bindWebView, such as "a:MainActivity".
     */
    public static boolean isActiveOnCurrentPage() {
        return WebBridge.getInstance().isEnabled() && WebBridge.getInstance().screenKey.equals(Plotline.getInstance().getCurrentPage());
    }

    public static WebBridge getInstance() {
        if (instance == null) {
            instance = new WebBridge();
        }
        return instance;
    }

    /**
     * When too many requests are still waiting for an answer from the page, the oldest, which the
     * page may never answer (it navigated away or its script failed), is forgotten to make room.
     */
    public static void forgetOldestRequestIfFull() {
        synchronized (getInstance().listeners) {
            // Because the check runs before each insert, the map peaks at 11 entries: with 11
            // waiting, the first key in insertion order is removed, leaving 10, and the new
            // request makes 11 again.
            if (getInstance().listeners.size() > 10) getInstance().listeners.remove(getInstance().listeners.keySet().iterator().next());
        }
    }

    public static String newRequestId() {
        // Ids are decimal strings from 0 to 9999999; the page echoes the id back, and it is the
        // key that finds the listener.
        return String.valueOf(new SecureRandom().nextInt(10000000));
    }

    public static void requestAllElements(ElementListener listener) {
        final String requestId = newRequestId();

        // Trimmed before the insert so that the newest request is never the one evicted.
        forgetOldestRequestIfFull();

        getInstance().listeners.put(requestId, listener);
        // loadUrl is posted to the WebView's thread because WebView methods must be called on the
        // thread that owns it.
        getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                // The script reports every element that isHidden lets through, with the page
                // hostname and its rounded rect in page pixels. isHidden rejects elements without
                // an id, with zero size, without an offsetParent, or reaching past the viewport
                // with 1 px of slack, so with an 800 px tall viewport a bottom of 801 passes and
                // 801.5 does not.
                getInstance().webView.loadUrl(
                        "javascript:" +
                                "(function() { " +
                                "var url = new URL(window.location.href);" +
                                "var hostname = url.hostname;" +
                                "var elements = document.getElementsByTagName('*');" +
                                "function isHidden(el) {" +
                                "var rect = el.getBoundingClientRect(); " +
                                "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
                                "};" +
                                "var elementsArray = [];" +
                                "for (var i = 0; i < elements.length; i++) {" +
                                "var element = elements[i];" +
                                "var rect = element.getBoundingClientRect();" +
                                "var elementObject = {" +
                                "    'clientFragmentId':  hostname," +
                                "    'clientElementId': element.id," +
                                "    'position': {" +
                                "        'x': Math.round(rect.left)," +
                                "        'y': Math.round(rect.top)," +
                                "        'width': Math.round(rect.width)," +
                                "        'height': Math.round(rect.height)," +
                                "     }" +
                                "};" +
                                "if (!isHidden(element)) elementsArray.push(elementObject);" +
                                "}" +
                                "window.PlotlineNative.allElements("+ requestId + ", JSON.stringify(elementsArray));" +
                                "})()"
                );
            }
        });
    }

    public static void requestViewPosition(String clientFragmentId, String clientElementId, ElementListener listener) {
        final String requestId = newRequestId();

        forgetOldestRequestIfFull();

        // The listener is registered before the script is posted, so it is already in the map when
        // the page answers.
        getInstance().listeners.put(requestId, listener);
        getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                // Uses the same isHidden test as requestAllElements. JSONObject.quote turns both
                // ids into JavaScript string literals. A hostname mismatch, a missing element or a
                // hidden element all answer with an empty string, which viewPosition turns into a
                // null rect.
                getInstance().webView.loadUrl(
                        "javascript:" +
                                "(function() { " +
                                "var url = new URL(window.location.href);" +
                                "var hostname = url.hostname;" +
                                "function isHidden(el) {" +
                                "var rect = el.getBoundingClientRect(); " +
                                "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
                                "};" +
                                "if (hostname !== " + JSONObject.quote(clientFragmentId) + ") {" +
                                "window.PlotlineNative.viewPosition('" + requestId + "', \"\"); " +
                                "return;" +
                                "}" +
                                "var element = document.getElementById(" + JSONObject.quote(clientElementId) + ");" +
                                "if (!element || isHidden(element)) {" +
                                "window.PlotlineNative.viewPosition('" + requestId + "', \"\"); " +
                                "return;" +
                                "}" +
                                "var rect = element.getBoundingClientRect();" +
                                "var position = {" +
                                "        'x': Math.round(rect.left)," +
                                "        'y': Math.round(rect.top)," +
                                "        'width': Math.round(rect.width)," +
                                "        'height': Math.round(rect.height)," +
                                "};" +
                                "window.PlotlineNative.viewPosition("+ requestId + ", JSON.stringify(position));" +
                                "})()"
                );
            }
        });
    }

    public static void requestViewsPresent(List<ElementSearchObject> elementSearchObjects, ElementListener listener) {
        final String requestId = newRequestId();

        forgetOldestRequestIfFull();

        getInstance().listeners.put(requestId, listener);
        // The search list is serialised on the caller's thread and pasted into the script as an
        // array literal.
        final JSONArray searchArray = new JSONArray();
        for (ElementSearchObject elementSearchObject: elementSearchObjects) {
            searchArray.put(elementSearchObject.toJSON());
        }
        getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                // Keeps only the search objects whose clientFragmentId equals the page hostname
                // and whose element exists and passes isHidden, then returns them in their
                // original order to areViewsPresentJS.
                getInstance().webView.loadUrl("javascript:" +
                        "(function() { " +
                        "function isHidden(el) {" +
                        "var rect = el.getBoundingClientRect(); " +
                        "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
                        "};" +
                        "var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        "var elementSearchObjects = " + searchArray.toString() + ";" +
                        "var elementSearchObjectsPresent = [];" +
                        "for (let i = 0; i < elementSearchObjects.length; i++) {" +
                        "   var searchObj = elementSearchObjects[i];" +
                        "   if (searchObj.clientFragmentId !== hostname) continue;" +
                        "   var element = document.getElementById(searchObj.clientElementId);" +
                        "   if (!element || isHidden(element)) continue;" +
                        "       elementSearchObjectsPresent.push(searchObj);" +
                        "}" +
                        "window.PlotlineNative.areViewsPresentJS("
                        + requestId + ", JSON.stringify(elementSearchObjectsPresent));" +
                        "})()"
                );
            }
        });
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void bindWebView(WebView webView, Activity activity) {
        this.webView = webView;
        if (activity == null) {
            // With no Activity given, it is found by unwrapping the WebView's context.
            activity = findActivity(webView);
        }
        this.screenKey = activity == null ? "" : "a:" + activity.getLocalClassName();
    }

    public void attachWebView(WebView webView, Activity activity) {
        // Binding comes before enabling, so isActiveOnCurrentPage never sees the flag set with a
        // stale screen key.
        getInstance().bindWebView(webView, activity);
        getInstance().setEnabled(true);
        // The name "PlotlineNative" must match window.PlotlineNative in the injected scripts, or
        // their callbacks fail inside the page.
        getInstance().webView.addJavascriptInterface(new NativeInterface(webView.getContext()), "PlotlineNative");
    }

    public final Activity findActivity(View view) {
        Context context = view.getContext();
        // Walks the ContextWrapper chain through getBaseContext until it reaches an Activity; it
        // returns null when the chain ends at a context that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * One listener serves all three requests, but each request method triggers only its matching
     * callback: onAllElements, onViewPosition or onViewsPresent.
     */
    public interface ElementListener {
        void onAllElements(JSONArray clientViews);
        void onViewPosition(RectF clientView);
        void onViewsPresent(List<ElementSearchObject> elementSearchObjectsPresent);
    }

    // Exposed to page JavaScript as window.PlotlineNative.
    public class NativeInterface {
        public Context context;

        public NativeInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void logMessage(String msg) {
            Log.d("Plotline", msg);
        }

        @JavascriptInterface
        public void allElements(String requestId, String jsonElements) {
            try {
                JSONArray elements = new JSONArray(jsonElements);

                // If the entry was already evicted by forgetOldestRequestIfFull, the answer is
                // dropped.
                if (listeners.containsKey(requestId) && listeners.get(requestId) != null) {
                    listeners.get(requestId).onAllElements(elements);
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }

            // The entry is removed even when the JSON fails to parse, so a malformed answer leaves
            // the listener without any call.
            if (listeners.containsKey(requestId)) listeners.remove(requestId);
        }

        @JavascriptInterface
        public void viewPosition(String requestId, String jsonPosition) {
            // Unlike the other two callbacks, this one hands its result to the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());


            if (listeners.containsKey(requestId) && listeners.get(requestId) != null) {
                // The listener is captured here, so removing the map entry below, which can happen
                // before the posted runnable runs, does not stop delivery.
                ElementListener listener = listeners.get(requestId);

                final Runnable reportPosition = () -> {
                    if (!jsonPosition.equals("")) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonPosition);
                            // Each value is scaled and truncated separately, and right is computed
                            // as scaled x plus scaled width. For x=10 and width=100 that gives
                            // dpToPx(10)+dpToPx(100), each cast to int, rather than dpToPx(110).
                            int left = (int) DimenUtils.dpToPx(jsonObject.getInt("x"));
                            int top = (int) DimenUtils.dpToPx(jsonObject.getInt("y"));
                            int right = left + (int) DimenUtils.dpToPx(jsonObject.getInt("width"));
                            int bottom = top + (int) DimenUtils.dpToPx(jsonObject.getInt("height"));
                            listener.onViewPosition(new RectF(left, top, right, bottom));
                        } catch (JSONException e) {
                            DebugHelper.logException(e);
                            // Unparseable JSON and the empty "not found" answer both reach the
                            // listener as a null rect.
                            listener.onViewPosition(null);
                        }
                    } else {
                        listener.onViewPosition(null);
                    }
                };
                mainHandler.post(reportPosition);
            }

            if (listeners.containsKey(requestId)) listeners.remove(requestId);
        }

        @JavascriptInterface
        public void areViewsPresentJS(String requestId, String jsonViews) {
            List<ElementSearchObject> elementSearchObjectsPresent = new ArrayList<>();
            try {
                // Each returned entry is rebuilt as an ElementSearchObject. If any entry fails to
                // parse, the listener is not called and the entry is still removed below.
                JSONArray elementSearchObjectJsonArray = new JSONArray(jsonViews);

                for (int i = 0; i < elementSearchObjectJsonArray.length(); i++) {
                    elementSearchObjectsPresent.add(new ElementSearchObject(elementSearchObjectJsonArray.getJSONObject(i)));
                }

                if (listeners.containsKey(requestId) && listeners.get(requestId) != null) {
                    listeners.get(requestId).onViewsPresent(elementSearchObjectsPresent);
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }

            if (listeners.containsKey(requestId)) listeners.remove(requestId);
        }

        @JavascriptInterface
        public boolean isPlotlineVisible() {
            // Lets page script check whether Plotline is currently showing a study.
            return Plotline.getInstance().getStudyShown();
        }

        @JavascriptInterface
        public void track(String name) {
            Plotline.track(name);
        }

        /**
         * The overload taking data expects a JSON object string; if it does not parse, the error
         * is logged and nothing is tracked.
         */
        @JavascriptInterface
        public void track(String name, String data) {
            try {
                JSONObject jsonData = new JSONObject(data);
                Plotline.track(name, jsonData);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        @JavascriptInterface
        public void identify(String data) {
            try {
                // As with track, a payload that does not parse as a JSON object is logged and
                // dropped.
                JSONObject jsonData = new JSONObject(data);
                Plotline.identify(jsonData);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

    }

}
