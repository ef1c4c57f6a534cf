package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.PlotlineInitTest.await;
import static so.plotline.insights.PlotlineWidgetTest.findText;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class FlowLaunchTest {
    static final String STEP = "{'stepId':'%s','layout':{'layoutType':'CONTAINER','layouts':[{'layoutType':'TEXT','value':'%s'},"
            + "{'layoutType':'BUTTON','value':'%s','onAction':{'action':'tap','effect':'','target':'','platform':'ANDROID'}}]}}";
    static final String CONFIG = "{'events':[],'attributes':[],'compositeCodeEvents':[],'studies':[],'metricEvents':['Plotline Flow Completed'],"
            + "'flows':[{'flowId':'f1','triggerEvents':['Onboarded'],'userFilters':[],'dismissEvents':[],'flowSteps':["
            + String.format(STEP, "s1", "Welcome", "Next") + "," + String.format(STEP, "s2", "All set", "Done") + "]}]}";

    @Test
    public void aTriggeredFlowShowsItsStepsInTurnAndReportsItsEnd() throws Exception {
        StubBackend backend = TestBackend.connect();
        backend.configs.put("key1", new JSONObject(CONFIG.replace('\'', '"')));
        Plotline plotline = Plotline.getInstance();
        TestBackend.freshStart();
        plotline.setStudyShown(false);
        Plotline.init(RuntimeEnvironment.getApplication(), "key1", "u1", backend.endpoint());
        Robolectric.buildActivity(Activity.class).setup();
        await(plotline::getInitialized);

        // the trigger answers FLOW with the config's steps: the first one shows
        Plotline.track("Onboarded");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        assertNotNull(findText(content, "Welcome"));
        assertTrue(plotline.getStudyShown());
        assertEquals("s1", AppStateManager.getInstance().currentStep.stepId);

        findText(content, "Next").performClick();
        assertNotNull(findText(content, "All set"));
        assertNull(findText(content, "Welcome"));
        assertEquals("s2", AppStateManager.getInstance().currentStep.stepId);

        // the last step's button closes the flow as completed
        findText(content, "Done").performClick();
        assertFalse(dialog.isShowing());
        assertFalse(plotline.getStudyShown());
        assertNull(AppStateManager.getInstance().currentStep);
        assertFalse(plotline.getFlowStore().flowSteps.containsKey("f1"));
        await(() -> !backend.eventsNamed("Plotline Flow Completed").isEmpty());
        JSONObject completed = backend.eventsNamed("Plotline Flow Completed").get(0).getJSONObject("properties");
        assertEquals("f1 s2", completed.getString("flowId") + " " + completed.getString("stepId"));
        backend.stop();
    }
}
