/*
 * A Room data access interface that declares no queries or writes.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;

@Dao
public interface FeatureFlagDao {
}
