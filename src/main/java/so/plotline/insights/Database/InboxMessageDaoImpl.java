/*
 * Implements the method-less InboxMessageDao and only holds the Room database it is built with.
 */
package so.plotline.insights.Database;

import androidx.room.RoomDatabase;

public final class InboxMessageDaoImpl implements InboxMessageDao {
  public final RoomDatabase __db;

  public InboxMessageDaoImpl(RoomDatabase __db) {
    this.__db = __db;
  }
}
