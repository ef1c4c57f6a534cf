/*
 * Decides which inbox cards show under a tab, working on parallel per-card lists where position i
 * describes the same card in every list. matchesTab is the shared rule: a null, empty or "all" tab
 * shows every card not flagged section-only, and any other tab shows only cards whose category id
 * equals it. hasUnreadVisibleCard and visibleCardIndices apply that rule card by card, reading a
 * missing or short section-only list as false through isFlagSet, and chunkIntoColumns then splits
 * the visible indices into groups.
 */
package so.plotline.insights.Helpers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Helpers for filtering / grouping inbox cards by tab id and card flags.
 *
 * Each helper takes raw values — the caller is responsible for extracting the fields.
 */
public final class CardFilter {

    public static boolean matchesTab(String tabId, String cardCategoryId, boolean isSectionOnly) {
        if (tabId == null || tabId.isEmpty() || "all".equals(tabId)) {
            // Section-only cards are excluded from "all".
            return !isSectionOnly;
        }
        // A specific tab ignores the section-only flag, and a card with a null category never
        // matches here.
        return tabId.equals(cardCategoryId);
    }

    public static boolean hasUnreadVisibleCard(
            String tabId, List<String> categoryIds, List<Boolean> sectionOnlyFlags,
            List<Boolean> unreadShownFlags) {
        if (categoryIds == null || unreadShownFlags == null) return false;
        // The loop stops at the shorter of the two required lists, so extra entries are ignored; a
        // null unread entry counts as not unread.
        for (int i = 0; i < categoryIds.size() && i < unreadShownFlags.size(); i++) {
            if (!Boolean.TRUE.equals(unreadShownFlags.get(i))) continue;
            boolean sectionOnly = isFlagSet(sectionOnlyFlags, i);
            if (matchesTab(tabId, categoryIds.get(i), sectionOnly)) return true;
        }
        return false;
    }

    public static List<Integer> visibleCardIndices(
            String tabId, List<String> categoryIds, List<Boolean> sectionOnlyFlags,
            List<Boolean> removedFlags) {
        List<Integer> out = new ArrayList<>();
        // Null inputs give an empty list, not null. Example: tab "all", categories [a,b,c],
        // section-only [false,true], removed [false,false,true] gives [0], since card 1 is
        // section-only and card 2 is removed.
        if (categoryIds == null || removedFlags == null) return out;
        for (int i = 0; i < categoryIds.size() && i < removedFlags.size(); i++) {
            if (Boolean.TRUE.equals(removedFlags.get(i))) continue;
            boolean sectionOnly = isFlagSet(sectionOnlyFlags, i);
            if (matchesTab(tabId, categoryIds.get(i), sectionOnly)) out.add(i);
        }
        return out;
    }

    public static boolean isFlagSet(List<Boolean> flags, int index) {
        return flags != null && index < flags.size() && Boolean.TRUE.equals(flags.get(index));
    }

    public static List<List<Integer>> chunkIntoColumns(List<Integer> indices, int columns) {
        // Example: five indices with columns 2 give [[i0,i1],[i2,i3],[i4]]; columns of zero or
        // less is clamped to 1, one index per group.
        int stride = Math.max(1, columns);
        List<List<Integer>> out = new ArrayList<>();
        for (int i = 0; i < indices.size(); i++) {
            // A new group starts at every stride-th item, so out is never empty when the next line
            // reads its last group.
            if (i % stride == 0) out.add(new ArrayList<>());
            out.get(out.size() - 1).add(indices.get(i));
        }
        return out;
    }

    public static boolean isSwipeableLayout(String layout) {
        return "SWIPEABLE".equals(layout);
    }

    public static boolean isDismissed(boolean removedLocally, boolean swipeableRemovedPersistent) {
        return removedLocally || swipeableRemovedPersistent;
    }

    public static boolean isEmptyState(int totalVisibleCards, String configuredMessage) {
        return totalVisibleCards == 0 && configuredMessage != null && !configuredMessage.isEmpty();
    }

    /**
     * Returns the value of the {@code unread} field inside a card's {@code swipeActionTarget}
     * JSON.
     */
    public static boolean isUnread(String swipeActionTarget) {
        // Missing, malformed or non-object JSON, or an absent key, all read as false.
        if (swipeActionTarget == null || swipeActionTarget.isEmpty()) return false;
        try {
            JSONObject target = new JSONObject(swipeActionTarget);
            return target.optBoolean("unread", false);
        } catch (Exception ignored) {
            return false;
        }
    }
}
