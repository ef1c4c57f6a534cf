/*
 * Runs three EventTask saves of "buy", each also counting the name "big buy", with a timestamp
 * limit of 2, then reads both rows back. Each name's count reaches 3, the timestamps keep only the
 * two latest with the last equal to lastUsed, and properties are kept only on the event's own row,
 * as the latest value.
 */
package so.plotline.insights.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import so.plotline.insights.Plotline;

@RunWith(RobolectricTestRunner.class)
public class EventTaskTest {
    @Test
    public void eachNameIsCountedAndKeepsOnlyTheLatestTimestamps() throws Exception {
        Plotline plotline = Plotline.getInstance();
        // Drops any database held from another test before initializeDb runs.
        plotline.db = null;
        plotline.initializeDb(RuntimeEnvironment.getApplication());
        plotline.setEventTimestampsLimit(2);
        // All database work runs on one background thread, and get() waits for each save so the
        // three happen in order.
        ExecutorService background = Executors.newSingleThreadExecutor();
        for (int i = 0; i < 3; i++) {
            JSONObject props = new JSONObject().put("amount", i);
            background.submit(() -> new EventTask("buy", new HashSet<>(Arrays.asList("buy", "big buy")), props)
                    .doInBackground()).get();
            // The pause keeps the timestamps apart, so the latest two are well defined.
            Thread.sleep(2);
        }
        Event buy = background.submit(() -> plotline.getDb().getEventDao().findByName("buy")).get();
        Event bigBuy = background.submit(() -> plotline.getDb().getEventDao().findByName("big buy")).get();
        background.shutdown();
        plotline.getDb().close();
        // Clears the closed database so later tests do not reuse it.
        plotline.db = null;
        assertEquals(3, (int) buy.count);
        assertEquals(3, (int) bigBuy.count);
        JSONArray timestamps = new JSONArray(buy.timestamps);
        assertEquals(2, timestamps.length());
        assertEquals((long) buy.lastUsed, timestamps.getLong(1));
        assertEquals("{\"amount\":2}", buy.properties);
        assertNull(bigBuy.properties);
    }
}
