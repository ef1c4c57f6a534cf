package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FilterCondition;
import so.plotline.insights.Plotline;

/**
 * Splits campaigns by their user filters, checked against the stored attributes. Conditions of
 * other types (events) are left to the backend, which judges them on the trigger request. The
 * conditions of a campaign all have to hold, unless a condition's operator is "OR", which makes it
 * enough on its own. A campaign without filters is eligible.
 */
public class EligibilityTask extends AsyncTask<Void, Void, Void> {
    public final List<Campaign> campaigns;
    public final EligibilityCallback callback;
    public final List<Campaign> eligible = new ArrayList<>();
    public final List<Campaign> ineligible = new ArrayList<>();

    public EligibilityTask(List<Campaign> campaigns, EligibilityCallback callback) {
        this.campaigns = campaigns;
        this.callback = callback;
    }

    @Override
    public Void doInBackground(Void... voids) {
        UserDatabase db = Plotline.getInstance().getDb();
        AttributeDao attributes = db == null ? null : db.getAttributeDao();
        for (Campaign campaign : campaigns) {
            try {
                (isEligible(campaign.userFilters, attributes) ? eligible : ineligible).add(campaign);
            } catch (Exception e) {
                DebugHelper.logException(e);
                ineligible.add(campaign);
            }
        }
        return null;
    }

    public static boolean isEligible(List<FilterCondition> filters, AttributeDao attributes) {
        if (filters == null || filters.isEmpty()) return true;
        boolean all = true;
        for (FilterCondition condition : filters) {
            if (!"attribute".equalsIgnoreCase(condition.type)) continue;
            Attribute stored = attributes == null ? null : attributes.findByKey(condition.key);
            boolean holds = matches(stored == null ? null : stored.value, condition.relation, condition.value);
            if (holds && "OR".equalsIgnoreCase(condition.operator)) return true;
            all &= holds;
        }
        return all;
    }

    /** Compares a stored attribute value with a condition's value; numbers compare as numbers. */
    public static boolean matches(String stored, String relation, String value) {
        String rel = relation == null ? "EQUALS" : relation.toUpperCase(Locale.ROOT);
        if (rel.equals("EXISTS")) return stored != null;
        if (rel.equals("NOT_EXISTS")) return stored == null;
        if (stored == null) return rel.equals("NOT_EQUALS");
        switch (rel) {
            case "NOT_EQUALS":
                return !stored.equals(value);
            case "CONTAINS":
                return value != null && stored.contains(value);
            case "GREATER_THAN":
            case "LESS_THAN":
                try {
                    double difference = Double.parseDouble(stored) - Double.parseDouble(value);
                    return rel.equals("GREATER_THAN") ? difference > 0 : difference < 0;
                } catch (Exception e) {
                    return false;
                }
            default:
                return stored.equals(value);
        }
    }

    @Override
    public void onPostExecute(Void unused) {
        callback.onResult(eligible, ineligible);
    }
}
