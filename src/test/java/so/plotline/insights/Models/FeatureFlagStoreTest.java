/*
 * Tests the static FeatureFlagStore lookups that the host app calls. The store is filled by
 * running FeatureFlagsUpdate synchronously through doInBackground. With no store installed on the
 * Plotline singleton, every lookup reports off or null. A flag in the target group is enabled, a
 * variant is returned only for multi-variate experiments, a flag without featureFlagId stays off,
 * and each update replaces all earlier flags.
 */
package so.plotline.insights.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.plotline.insights.Database.FeatureFlagsUpdate;
import so.plotline.insights.Plotline;

@RunWith(RobolectricTestRunner.class)
public class FeatureFlagStoreTest {
    /**
     * ON is in the target group with variant "blue". Its payload is a JSON string holding
     * {"limit":3}, so the double escaping survives into the parsed value.
     */
    static final String ON = "{\"featureFlagId\":\"f1\",\"key\":\"checkout\",\"inTargetGroup\":true,"
            + "\"experimentType\":\"multi-variate\",\"variantId\":\"blue\",\"payload\":\"{\\\"limit\\\":3}\",\"userFilters\":[]}";
    /**
     * OFF is outside the target group. The only "false" in it is inTargetGroup, which the second
     * test relies on.
     */
    static final String OFF = "{\"featureFlagId\":\"f2\",\"key\":\"search\",\"inTargetGroup\":false,"
            + "\"experimentType\":\"multi-variate\",\"variantId\":\"red\",\"payload\":\"x\",\"userFilters\":[]}";

    @Test
    public void answersTheHostFromTheConfigFlags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Removing the store shows that the static lookups handle a missing store by returning
        // false and null rather than failing.
        Plotline.getInstance().setFeatureFlagStore(null);
        assertFalse(FeatureFlagStore.isFeatureEnabled("checkout"));
        assertNull(FeatureFlagStore.getVariant("checkout"));

        Plotline.getInstance().setFeatureFlagStore(new FeatureFlagStore(context));
        // Calling doInBackground directly runs the update on the test thread, so the flags can be
        // read on the next line.
        new FeatureFlagsUpdate(context, new JSONArray("[" + ON + "," + OFF + "]")).doInBackground();
        assertTrue(FeatureFlagStore.isFeatureEnabled("checkout"));
        assertEquals("blue", FeatureFlagStore.getVariant("checkout"));
        assertEquals("{\"limit\":3}", FeatureFlagStore.getPayload("checkout"));
        assertFalse(FeatureFlagStore.isFeatureEnabled("search"));
        // A flag outside the target group gives no payload, even though its JSON has one.
        assertNull(FeatureFlagStore.getPayload("search"));
        assertFalse(FeatureFlagStore.isFeatureEnabled("unknown"));

        // a new config replaces the old flags
        new FeatureFlagsUpdate(context, new JSONArray("[" + OFF + "]")).doInBackground();
        assertFalse(FeatureFlagStore.isFeatureEnabled("checkout"));
    }

    @Test
    public void aVariantOnlyForMultiVariateAndAFlagWithoutIdIsOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Plotline.getInstance().setFeatureFlagStore(new FeatureFlagStore(context));
        // This is the same flag as an a-b experiment. It stays enabled, but getVariant returns
        // null.
        String abTest = ON.replace("multi-variate", "a-b");
        // Drops the featureFlagId and flips inTargetGroup to true, so the only thing keeping
        // search off is the missing id.
        String noId = OFF.replace("\"featureFlagId\":\"f2\",", "").replace("false", "true");
        new FeatureFlagsUpdate(context, new JSONArray("[" + abTest + "," + noId + "]")).doInBackground();
        assertTrue(FeatureFlagStore.isFeatureEnabled("checkout"));
        assertNull(FeatureFlagStore.getVariant("checkout"));
        assertFalse(FeatureFlagStore.isFeatureEnabled("search"));
    }
}
