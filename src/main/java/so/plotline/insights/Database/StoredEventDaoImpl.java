/*
 * Implements the method-less StoredEventDao and only holds the Room database it is built with.
 */
package so.plotline.insights.Database;

import androidx.room.RoomDatabase;

public final class StoredEventDaoImpl implements StoredEventDao {
  public final RoomDatabase __db;

  public StoredEventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
  }
}
