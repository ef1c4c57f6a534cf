/*
 * Tests that requestCampaignTrigger posts the event name and properties to the backend's campaign
 * trigger endpoint and passes the response JSON to the callback. The stub config holds only s1 of
 * the two requested studies, and the answer is a STUDY campaign carrying s1.
 */
package so.plotline.insights.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import backend.StubBackend;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Study;
import so.plotline.insights.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class EventSenderTest {
    /**
     * Builds a minimal study: its id plus empty triggerEvents, userFilters and dismissEvents
     * arrays.
     */
    static Study study(String id) throws Exception {
        return new Study(new JSONObject().put("studyId", id).put("triggerEvents", new org.json.JSONArray())
                .put("userFilters", new org.json.JSONArray()).put("dismissEvents", new org.json.JSONArray()));
    }

    @Test
    public void campaignTriggerAnswersWithTheFirstRequestedStudyTheConfigHolds() throws Exception {
        StubBackend backend = TestBackend.connect();
        // The config lists only s1 with no delay, so s0 cannot be the answer.
        backend.configs.put("key1", new JSONObject("{\"studies\":[{\"studyId\":\"s1\",\"delay\":0}]}"));
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        EventSender.requestCampaignTrigger(Arrays.<Campaign>asList(study("s0"), study("s1")), "buy",
                new JSONObject().put("amount", 5), answer::set);
        // The callback fires off the main thread. idleUntil waits for it, and the assertNotNull
        // after it fails cleanly if it never arrives.
        TestBackend.idleUntil(() -> answer.get() != null);
        backend.stop();
        assertNotNull(answer.get());
        JSONObject data = answer.get().getJSONObject("data");
        assertEquals("STUDY", data.getString("campaignType"));
        assertEquals("s1", data.getJSONObject("studyData").getString("studyId"));
        assertEquals("buy", new JSONObject(backend.received("/v1/sdk/campaign/trigger").get(0).body).getString("eventName"));
    }
}
