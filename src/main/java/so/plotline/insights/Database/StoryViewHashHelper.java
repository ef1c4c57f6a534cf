package so.plotline.insights.Database;

/**
 * Pure rules for comparing stored and current content hashes; a missing hash never counts as a
 * change.
 */
public class StoryViewHashHelper {

    // True if both hashes exist and differ
    public static boolean hasHashChanged(String storedHash, String currentHash) {
        return storedHash != null && currentHash != null && !storedHash.equals(currentHash);
    }

    // Returns null if hash changed, otherwise returns last viewed index
    public static Integer resetIndexIfHashChanged(Integer lastViewedIndex, String storedHash, String currentHash) {
        return hasHashChanged(storedHash, currentHash) ? null : lastViewedIndex;
    }

    // Returns resolved index to store after comparing stored and new values
    public static Integer mergeLastViewedIndex(Integer storedIndex, String storedHash,
                                               Integer newIndex, String newHash) {
        if (hasHashChanged(storedHash, newHash)) {
            return newIndex; // restart at argument value
        }
        // After a change, null newIndex returns null rather than the stored index.
        if (newIndex == null) {
            return storedIndex; // keep existing
        }
        if (storedIndex == null) {
            return newIndex; // first time storing
        }
        // always store the higher one
        return Math.max(newIndex, storedIndex);
    }

    // Returns null if a hash is already stored, else the current hash
    public static String getHashToStore(String storedHash, String currentHash) {
        return storedHash != null ? null : currentHash;
    }
}
