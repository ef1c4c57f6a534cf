/*
 * Drives flows end to end against a stub backend. A tracked trigger shows a flow's steps in a
 * dialog, buttons move through and finish it, and a dismiss event closes it. Step effects run, and
 * flows bound to a screen, a tagged view or a web element show once that place appears. start
 * loads a config and initializes the library, and shownDialog and closeStep wait for the dialog
 * and work it. Finished or dismissed flows are checked through the metric events the backend
 * receives.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.PlotlineInitTest.await;
import static so.plotline.insights.PlotlineWidgetTest.findText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.StubBackend;
import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Helpers.WebBridge;

@RunWith(RobolectricTestRunner.class)
public class FlowLaunchTest {
    /**
     * Step template: the step id, the text, and a button label whose tap action has an empty
     * effect and target.
     */
    static final String STEP = "{'stepId':'%s','layout':{'layoutType':'CONTAINER','layouts':[{'layoutType':'TEXT','value':'%s'},"
            + "{'layoutType':'BUTTON','value':'%s','onAction':{'action':'tap','effect':'','target':'','platform':'ANDROID'}}]}}";
    /**
     * Flow f1 is triggered by "Onboarded" and has steps s1 and s2. Listing the completed event in
     * metricEvents makes it reach the backend.
     */
    static final String CONFIG = "{'events':[],'attributes':[],'compositeCodeEvents':[],'studies':[],'metricEvents':['Plotline Flow Completed'],"
            + "'flows':[{'flowId':'f1','triggerEvents':['Onboarded'],'userFilters':[],'dismissEvents':[],'flowSteps':["
            + String.format(STEP, "s1", "Welcome", "Next") + "," + String.format(STEP, "s2", "All set", "Done") + "]}]}";

    @Test
    public void aTriggeredFlowShowsItsStepsInTurnAndReportsItsEnd() throws Exception {
        StubBackend backend = TestBackend.connect();
        Plotline plotline = Plotline.getInstance();
        start(backend, CONFIG);

        // the trigger answers FLOW with the config's steps: the first one shows
        Plotline.track("Onboarded");
        Dialog dialog = shownDialog();
        View content = dialog.getWindow().getDecorView();
        assertNotNull(findText(content, "Welcome"));
        assertTrue(plotline.getStudyShown());
        // AppStateManager keeps the step currently on screen.
        assertEquals("s1", AppStateManager.getInstance().currentStep.stepId);

        // Tapping Next swaps the content inside the same dialog, so "All set" appears and
        // "Welcome" is gone.
        findText(content, "Next").performClick();
        assertNotNull(findText(content, "All set"));
        assertNull(findText(content, "Welcome"));
        assertEquals("s2", AppStateManager.getInstance().currentStep.stepId);

        // the last step's button closes the flow as completed
        findText(content, "Done").performClick();
        // Finishing closes the dialog, clears the shown flag and the current step, and removes
        // f1's steps from the flow store.
        assertFalse(dialog.isShowing());
        assertFalse(plotline.getStudyShown());
        assertNull(AppStateManager.getInstance().currentStep);
        assertFalse(plotline.getFlowStore().flowSteps.containsKey("f1"));
        // The completed event is sent asynchronously, so the test waits for it.
        await(() -> !backend.eventsNamed("Plotline Flow Completed").isEmpty());
        JSONObject completed = backend.eventsNamed("Plotline Flow Completed").get(0).getJSONObject("properties");
        assertEquals("f1 s2", completed.getString("flowId") + " " + completed.getString("stepId"));

        // with flows switched off (the config's shouldEnableFlows false), the answered flow does not show
        plotline.setShouldEnableFlows(false);
        Plotline.track("Onboarded");
        // The trigger still answers and its steps land in the flow store; waiting for that proves
        // the answer arrived before checking that nothing was shown.
        await(() -> plotline.getFlowStore().flowSteps.containsKey("f1"));
        assertFalse(plotline.getStudyShown());
        // The singleton keeps this setting, so it is switched back on for other tests.
        plotline.setShouldEnableFlows(true);
        backend.stop();
    }

    @Test
    public void aDismissEventOfTheOpenFlowClosesItAsDismissed() throws Exception {
        StubBackend backend = TestBackend.connect();
        // "Logout" becomes a dismiss event, and the metric is renamed so that the dismissal
        // reaches the backend.
        start(backend, CONFIG.replace("'dismissEvents':[]", "'dismissEvents':['Logout']").replace("Flow Completed", "Flow Dismissed"));
        Plotline.track("Onboarded");
        Dialog dialog = shownDialog();

        Plotline.track("Browse");
        // Idling the main looper lets any posted work from the tracked event run before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        Plotline.track("Logout");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
        await(() -> !backend.eventsNamed("Plotline Flow Dismissed").isEmpty());
        assertEquals("f1", backend.eventsNamed("Plotline Flow Dismissed").get(0).getJSONObject("properties").getString("flowId"));
        backend.stop();
    }

    @Test
    public void aStepActionCarriesOutItsEffectAndTheFlowMovesOn() throws Exception {
        StubBackend backend = TestBackend.connect();
        String tap = "'action':'tap','effect':'','target':''";
        // The first replace turns Next's action into CALLBACK with target {'k':'v'}, which
        // consumes that occurrence. The second replace then matches only Done's action and makes
        // it REQUEST_PUSH_PERMISSION.
        FragmentActivity activity = start(backend, CONFIG.replace("Next','onAction':{" + tap, "Next','onAction':{'action':'tap','effect':'CALLBACK','target':'{\\'k\\':\\'v\\'}'")
                .replace(tap, "'action':'tap','effect':'REQUEST_PUSH_PERMISSION','target':''"));
        Map<String, String> redirected = new HashMap<>();
        // The CALLBACK target arrives at this listener as a map.
        Plotline.getInstance().setPlotlineRedirectListener(redirected::putAll);
        Plotline.track("Onboarded");
        View content = shownDialog().getWindow().getDecorView();

        findText(content, "Next").performClick();
        assertEquals("{k=v}", redirected.toString());
        // an action with no platform set is left, and nothing throws
        assertNull(PlotlineWidget.carryOutEffect(activity, "REDIRECT", "https://example.com", null));
        assertNotNull(findText(content, "All set"));
        findText(content, "Done").performClick();
        // The push permission effect starts PlotlinePushActivity from the host activity.
        assertEquals(PlotlinePushActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Plotline.getInstance().setPlotlineRedirectListener(null);
        backend.stop();
    }

    /**
     * Builds a one-step flow with no trigger events; place is a raw JSON fragment such as
     * targetScreens or elementSelector, and the step id equals the flow id.
     */
    static String boundFlow(String id, String place, String text) {
        return "{'flowId':'" + id + "'," + place + ",'triggerEvents':[],'userFilters':[],'dismissEvents':[],'flowSteps':["
                + String.format(STEP, id, text, "Done") + "]}";
    }

    @Test
    public void flowsBoundToAScreenOrAnElementShowOnceTheirPlaceIsReached() throws Exception {
        StubBackend backend = TestBackend.connect();
        // Three bound flows: a screen, a view tag and a web element. The config sets
        // searchIntervalMillis to 50.
        FragmentActivity activity = start(backend, "{'events':[],'attributes':[],'compositeCodeEvents':[],'studies':[],'searchIntervalMillis':50,'flows':["
                + boundFlow("cart", "'targetScreens':['Cart']", "Cart tip") + ","
                + boundFlow("buy", "'elementSelector':{'clientElementId':'buy_button'}", "Buy tip") + ","
                + boundFlow("web", "'elementSelector':{'clientFragmentId':'shop.test','clientElementId':'pay'}", "Web tip") + "]}");

        // a web page on the activity's screen: the search asks it through the bridge, which reports the element
        WebView webView = new WebView(activity);
        // Attaching the web view registers a pending request in the bridge; its key is then
        // answered through the JavaScript interface with the matching element.
        WebBridge.getInstance().attachWebView(webView, activity);
        await(() -> !WebBridge.getInstance().listeners.isEmpty());
        String request = WebBridge.getInstance().listeners.keySet().iterator().next();
        ((WebBridge.NativeInterface) shadowOf(webView).getJavascriptInterface("PlotlineNative"))
                .areViewsPresentJS(request, "[{\"clientFragmentId\":\"shop.test\",\"clientElementId\":\"pay\"}]");
        closeStep("Web tip");
        // the Cart flow was not asked for on this page
        assertEquals(1, backend.received("/v1/sdk/campaign/trigger").size());

        // Reaching the Cart page shows the flow bound to that screen.
        Plotline.trackPage("Cart");
        closeStep("Cart tip");

        View button = new View(activity);
        button.setTag("buy_button");
        // A view tagged "buy_button" added to the activity's content matches the element
        // selector's clientElementId.
        activity.addContentView(button, new ViewGroup.LayoutParams(10, 10));
        closeStep("Buy tip");
        backend.stop();
    }

    /** Starts the library with this config on a resumed host activity. */
    static FragmentActivity start(StubBackend backend, String config) throws Exception {
        // Single quotes in the config become double quotes before the stub backend serves it.
        backend.configs.put("key1", new JSONObject(config.replace('\'', '"')));
        TestBackend.freshStart();
        // The shown flag is cleared before init.
        Plotline.getInstance().setStudyShown(false);
        Plotline.init(RuntimeEnvironment.getApplication(), "key1", "u1", backend.endpoint());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Returns only after the library reports itself initialized.
        await(Plotline.getInstance()::getInitialized);
        return activity;
    }

    static Dialog shownDialog() throws Exception {
        // Waits until the most recent dialog exists and is showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The flow's one step shows this text; its button ends the flow. */
    static void closeStep(String text) throws Exception {
        // Asserts that the expected text is shown, then taps Done to end the flow.
        View content = shownDialog().getWindow().getDecorView();
        assertNotNull(findText(content, text));
        findText(content, "Done").performClick();
    }
}
