/*
 * Robolectric tests of Plotline.identify against a stub backend. Setup gives a fresh database,
 * "plan" as a known and realtime attribute, metric type NONE and an initialized instance. The
 * first test shows identify storing the attributes locally, sending a $identify event, and
 * registering only the keys not yet known, once each. The second shows attributes waiting in
 * getPreInitAttributes before init with nothing sent, and, with metric type SELECTED, the
 * $identify event carrying only stored attributes, values as text.
 */
package so.plotline.insights.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import backend.StubBackend;
import so.plotline.insights.Plotline;
import so.plotline.insights.TestBackend;
import so.plotline.insights.Tasks.EventTaskQueue;

@RunWith(RobolectricTestRunner.class)
public class IdentifyTest {
    StubBackend backend;
    Plotline plotline;

    @Before
    public void start() throws Exception {
        backend = TestBackend.connect();
        plotline = Plotline.getInstance();
        plotline.db = null;
        plotline.initializeDb(plotline.context);
        plotline.setAttributes(new ArrayList<>(Arrays.asList("plan")));
        plotline.setRealtimeAttributes(Arrays.asList("plan"));
        plotline.setMetricEventsType("NONE");
        plotline.setInitialized(true);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Reads a key's stored value on a background thread; null when there is no row.
     */
    String stored(String key) throws Exception {
        Attribute attribute = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> plotline.getDb().getAttributeDao().findByKey(key)).get();
        return attribute == null ? null : attribute.value;
    }

    @Test
    public void identifyStoresRegistersAndSendsTheAttributes() throws Exception {
        Plotline.identify(new JSONObject().put("plan", "pro").put("city", "Pune"));
        // Sending is asynchronous, so idleUntil waits for the event to reach the backend.
        assertTrue(TestBackend.idleUntil(() -> backend.eventsNamed("$identify").size() == 1));
        JSONObject sent = backend.eventsNamed("$identify").get(0).getJSONObject("properties");
        assertEquals("pro", sent.getString("plan"));
        assertEquals("Pune", sent.getString("city"));
        // Only city is registered, since plan was already a known attribute.
        assertEquals(Arrays.asList("city"), new ArrayList<>(backend.registeredAttributes));
        assertEquals("Pune", stored("city"));

        Plotline.identify(new JSONObject().put("plan", "free"));
        assertTrue(TestBackend.idleUntil(() -> backend.eventsNamed("$identify").size() == 2));
        // The second identify updates plan and leaves the stored city untouched.
        assertEquals("free", stored("plan"));
        assertEquals("Pune", stored("city"));
        // The second identify names only plan, which is known, so no further register call is
        // made.
        assertEquals(1, backend.received("/v1/sdk/attributes/register").size());
    }

    @Test
    public void identifyBeforeInitWaitsAndOtherwiseGoesIntoTheBatchByMetricType() throws Exception {
        plotline.setInitialized(false);
        Plotline.identify(new JSONObject().put("city", "Goa"));
        assertTrue(TestBackend.idleUntil(() -> plotline.getPreInitAttributes().optString("city").equals("Goa")));
        assertTrue(backend.received("/v1/sdk/events").isEmpty());

        plotline.setInitialized(true);
        plotline.setMetricEventsType("SELECTED");
        plotline.setStoredAttributes(Arrays.asList("age"));
        // A batch size of 1 makes the uploader send each event as soon as it is queued.
        plotline.setEventsBatchUploader(new EventTaskQueue(1, 60));
        Plotline.identify(new JSONObject().put("city", "Goa").put("age", 30));
        assertTrue(TestBackend.idleUntil(() -> backend.eventsNamed("$identify").size() == 1));
        // city is dropped because only age is a stored attribute, and 30 arrives as the text "30".
        assertEquals("{\"age\":\"30\"}", backend.eventsNamed("$identify").get(0).getJSONObject("properties").toString());
        // Removes the uploader so its events do not reach later tests.
        plotline.setEventsBatchUploader(null);
    }
}
