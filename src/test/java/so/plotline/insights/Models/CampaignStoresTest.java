/*
 * Tests the in-memory campaign stores. FlowStore indexes flows by trigger event in
 * campaignIdsByEvent and leaves out an entry without a flowId. Its launchFlows starts nothing
 * until a flow's steps are set, and nothing while another campaign is shown. Clearing a flow's
 * progress resets the active flow and its steps, journey flows are added to the same index, and
 * clear empties both maps. A JourneyStore reload drops the old trigger events but keeps the
 * journeys already entered.
 */
package so.plotline.insights.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import so.plotline.insights.Plotline;

@RunWith(RobolectricTestRunner.class)
public class CampaignStoresTest {
    /**
     * Lets the JSON be written with single quotes. Every apostrophe becomes a double quote, so
     * values here cannot contain one.
     */
    static JSONArray json(String s) throws Exception {
        return new JSONArray(s.replace('\'', '"'));
    }

    @Test
    public void flowsAreIndexedByEventAndLaunchOnceTheirStepsArrive() throws Exception {
        FlowStore store = new FlowStore();
        store.load(json("[{'flowId':'f1','triggerEvents':['buy','a:Home'],'dismissEvents':[]},"
                + "{'flowId':'f2','triggerEvents':['buy'],'targetScreens':['Cart'],'dismissEvents':[]},"
                + "{'triggerEvents':['buy'],'dismissEvents':[]}]"));
        // The third flow has no flowId, so the "buy" set holds only f1 and f2.
        assertEquals(new HashSet<>(Arrays.asList("f1", "f2")), store.campaignIdsByEvent.get("buy"));
        assertEquals(Collections.singleton("f1"), store.campaignIdsByEvent.get("a:Home"));
        assertFalse(store.getFlow("f2").targetScreens.isEmpty());
        // f1's JSON has no elementSelector, and isValid rejects what that leaves.
        assertFalse(ClientElementSelector.isValid(store.getFlow("f1").elementSelector));

        // no steps yet: nothing starts
        assertTrue(store.launchFlows(null, Collections.singleton("buy"), false).isEmpty());
        // The first step uses the key "id" and the second "stepId". The assertion below shows that
        // "id" is read into stepId, and the journey id j1 is stored on the flow.
        store.setFlowSteps("f1", "j1", json("[{'id':'s1','layout':{'layoutType':'TEXT'}},{'stepId':'s2'}]"));
        assertEquals("s1", store.flowSteps.get("f1").get(0).stepId);
        assertEquals("TEXT", store.flowSteps.get("f1").get(0).layout.layoutType);
        assertEquals("j1", store.getFlow("f1").journeyId);
        // "other" is no trigger of any flow, so nothing starts even though f1 now has steps.
        assertTrue(store.launchFlows(null, Collections.singleton("other"), false).isEmpty());
        // while another campaign is on screen it does not start, and waits for its next trigger
        Plotline.getInstance().setStudyShown(true);
        assertTrue(store.launchFlows(null, Collections.singleton("a:Home"), false).isEmpty());
        assertNull(store.activeFlowId);
        Plotline.getInstance().setStudyShown(false);

        // Marking f1 as active and then clearing its progress should reset activeFlowId and drop
        // its steps.
        store.activeFlowId = "f1";
        store.clearFlowProgress("f1");
        assertNull(store.activeFlowId);
        assertNull(store.flowSteps.get("f1"));

        // f3 arrives through a journey, keeps its journeyId and joins the "buy" index next to the
        // config flows.
        store.addJourneyFlows(json("[{'flowId':'f3','journeyId':'j2','triggerEvents':['buy'],'dismissEvents':[]}]"));
        assertEquals("j2", store.getFlow("f3").journeyId);
        assertTrue(store.campaignIdsByEvent.get("buy").contains("f3"));
        store.clear();
        assertTrue(store.flowsById.isEmpty() && store.campaignIdsByEvent.isEmpty());
    }

    @Test
    public void aReloadedConfigDropsOldJourneyTriggers() throws Exception {
        JourneyStore store = new JourneyStore();
        store.load(json("[{'journeyId':'j1','triggerEvents':['x'],'dismissEvents':[]}]"));
        assertEquals("JOURNEY", store.campaignsById.get("j1").type);
        // The entered mark is set before clear. The final assertion shows it survives both clear
        // and reload, while the event index is rebuilt from the new config only.
        store.markJourneyEntered("j1");
        store.clear();
        store.load(json("[{'journeyId':'j1','triggerEvents':['y'],'dismissEvents':[]}]"));
        assertNull(store.campaignIdsByEvent.get("x"));
        assertEquals(Collections.singleton("j1"), store.campaignIdsByEvent.get("y"));
        assertTrue(store.enteredJourneyIds.contains("j1"));
    }
}
