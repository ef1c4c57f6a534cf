/*
 * Checks how the helpers merge a stored and an incoming slide index and hash, and when a hash
 * change resets the index or the hash to store.
 */
package so.plotline.insights.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StoryViewHashHelperTest {

    @Test
    public void keepsTheFurthestSlideUnlessTheContentChanged() {
        // With equal hashes the larger index wins (5 over 2). A different hash takes the incoming
        // 2. A missing incoming pair keeps 5, and a missing stored pair takes 3.
        assertEquals(Integer.valueOf(5), StoryViewHashHelper.mergeLastViewedIndex(5, "a", 2, "a"));
        assertEquals(Integer.valueOf(2), StoryViewHashHelper.mergeLastViewedIndex(5, "a", 2, "b"));
        assertEquals(Integer.valueOf(5), StoryViewHashHelper.mergeLastViewedIndex(5, "a", null, null));
        assertEquals(Integer.valueOf(3), StoryViewHashHelper.mergeLastViewedIndex(null, null, 3, "b"));
    }

    @Test
    public void aMissingHashIsNoChange() {
        // A null stored hash counts as unchanged, so 4 stays, while hashes "a" and "b" reset it to
        // null. For the hash to store, "a" against "b" gives null and no stored hash gives "b".
        assertEquals(Integer.valueOf(4), StoryViewHashHelper.resetIndexIfHashChanged(4, null, "b"));
        assertNull(StoryViewHashHelper.resetIndexIfHashChanged(4, "a", "b"));
        assertNull(StoryViewHashHelper.getHashToStore("a", "b"));
        assertEquals("b", StoryViewHashHelper.getHashToStore(null, "b"));
    }
}
