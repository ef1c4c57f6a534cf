package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface EventDao {
    /** Null when the event name was never recorded. */
    @Query("SELECT * FROM events WHERE eventName = :name LIMIT 1")
    Event findByName(String name);

    /** Inserts the row, or replaces the stored row with the same event name. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(Event event);
}
