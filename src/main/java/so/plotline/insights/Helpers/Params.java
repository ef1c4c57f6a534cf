/*
 * Builds a string map from alternating varargs in the order given: an odd trailing key is dropped,
 * and a repeated key keeps its later value.
 */
package so.plotline.insights.Helpers;

import java.util.LinkedHashMap;
import java.util.Map;

public class Params {
    /** Builds a map from alternating keys and values. */
    public static Map<String, String> of(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
