/*
 * Checks that matchCompositeEvents returns, in list order, the names of the composites whose
 * property conditions all hold for the given properties.
 */
package so.plotline.insights.Tasks;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CompositeMatcherTest {
    @Test
    public void namesTheCompositesWhoseEveryConditionThePropsMeet() throws Exception {
        ArrayList<JSONObject> composites = new ArrayList<>(Arrays.asList(
                new JSONObject("{\"codeEventName\":\"buy\",\"eventName\":\"big buy\",\"properties\":{\"amount\":500,\"currency\":\"INR\"}}"),
                new JSONObject("{\"codeEventName\":\"buy\",\"eventName\":\"usd buy\",\"properties\":{\"currency\":\"USD\"}}"),
                new JSONObject("{\"codeEventName\":\"buy\",\"eventName\":\"any buy\"}")));
        JSONObject props = new JSONObject().put("amount", "500").put("currency", "INR");
        // The amount arrives as the string "500" against the number 500 and still matches, so "big
        // buy" is included. "usd buy" fails on currency, and "any buy", which has no properties,
        // matches anything.
        assertEquals(Arrays.asList("big buy", "any buy"),
                new ArrayList<>(CompositeMatcher.matchCompositeEvents(composites, props)));
    }
}
