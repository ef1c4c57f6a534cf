/*
 * Implements the method-less ShownNotificationDao and only holds the Room database it is built
 * with.
 */
package so.plotline.insights.Database;

import androidx.room.RoomDatabase;

public final class ShownNotificationDaoImpl implements ShownNotificationDao {
  public final RoomDatabase __db;

  public ShownNotificationDaoImpl(RoomDatabase __db) {
    this.__db = __db;
  }
}
