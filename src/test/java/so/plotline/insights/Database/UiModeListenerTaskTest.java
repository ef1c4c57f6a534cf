/*
 * Checks a listener registered with AttributeObserver. It reports a map holding only those watched
 * keys whose values changed, and it drops out of the observer's listeners once its owner reference
 * is empty.
 */
package so.plotline.insights.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UiModeListenerTaskTest {
    @Test
    public void reportsOnlyChangedValuesWhileItsOwnerLives() throws Exception {
        List<Map<String, String>> told = new ArrayList<>();
        Object[] owner = {new Object()};
        // The owner is held in an array so the test can drop its own strong reference later; the
        // task watches only "uiMode".
        UiModeListenerTask task = new UiModeListenerTask(Collections.singletonList("uiMode"), owner[0], told::add);
        UiModeListenerTask.register(task);

        // The first call reports dark. The repeat of dark reports nothing, "plan" alone is not
        // watched, and the change to light is reported.
        AttributeObserver.notifyAttributes(new JSONObject().put("uiMode", "dark").put("plan", "pro"));
        AttributeObserver.notifyAttributes(new JSONObject().put("uiMode", "dark"));
        AttributeObserver.notifyAttributes(new JSONObject().put("plan", "free"));
        AttributeObserver.notifyAttributes(new JSONObject().put("uiMode", "light"));
        assertEquals("[{uiMode=dark}, {uiMode=light}]", told.toString());

        owner[0] = null;
        // Clearing the task's owner reference directly means the next notification finds no owner,
        // so nothing is reported and the task is removed from the listeners.
        task.owner.clear();
        AttributeObserver.notifyAttributes(new JSONObject().put("uiMode", "dark"));
        assertEquals(2, told.size());
        assertFalse(AttributeObserver.listeners.contains(task));
    }
}
