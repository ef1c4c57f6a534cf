package so.plotline.insights.Database;

import androidx.room.RoomDatabase;

public final class EventDaoImpl implements EventDao {
  public final RoomDatabase __db;

  public EventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
  }
}
