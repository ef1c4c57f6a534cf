/*
 * Checks EligibilityTask.matches(actual, relation, expected): numeric relations compare numbers,
 * so "10" beats "9" although it sorts first as text; non-numbers fail them; a null relation
 * matches equal values; a missing value fails EQUALS but passes NOT_EQUALS and NOT_EXISTS.
 */
package so.plotline.insights.Database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EligibilityTaskTest {

    @Test
    public void attributeRelationsCompareNumbersAsNumbersAndMissingValues() {
        assertTrue(EligibilityTask.matches("10", "GREATER_THAN", "9"));
        assertFalse(EligibilityTask.matches("10", "LESS_THAN", "9"));
        assertFalse(EligibilityTask.matches("abc", "GREATER_THAN", "9"));
        assertTrue(EligibilityTask.matches("pro", null, "pro"));
        assertTrue(EligibilityTask.matches(null, "NOT_EQUALS", "pro"));
        assertFalse(EligibilityTask.matches(null, "EQUALS", "pro"));
        assertTrue(EligibilityTask.matches(null, "NOT_EXISTS", null));
    }
}
