/*
 * Room entity for the feature_flags table, with one row per flag keyed by a non-null
 * featureFlagId; every other column may be null.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One feature flag as the config sent it. */
@Entity(tableName = "feature_flags")
public class FeatureFlagData {
    @PrimaryKey
    @NonNull
    public String featureFlagId;

    public String key;

    public Boolean inTargetGroup;

    public String experimentType;

    public String variantId;

    public String payload;
}
