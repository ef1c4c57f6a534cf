package so.plotline.insights.Database;

import java.util.List;

import so.plotline.insights.Models.Campaign;

public interface EligibilityCallback {
    /** The campaigns whose user filters pass, in their given order, and the others. */
    void onResult(List<Campaign> eligible, List<Campaign> ineligible);
}
