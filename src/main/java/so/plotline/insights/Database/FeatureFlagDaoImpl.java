/*
 * Implements the method-less FeatureFlagDao and only holds the Room database it is built with.
 */
package so.plotline.insights.Database;

import androidx.room.RoomDatabase;

public final class FeatureFlagDaoImpl implements FeatureFlagDao {
  public final RoomDatabase __db;

  public FeatureFlagDaoImpl(RoomDatabase __db) {
    this.__db = __db;
  }
}
