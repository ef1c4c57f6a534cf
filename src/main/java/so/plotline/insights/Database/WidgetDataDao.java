/*
 * Room access to widget_data, which can load every row, insert rows (replacing any row with the
 * same clientElementId), or empty the table.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface WidgetDataDao {
    @Query("SELECT * FROM widget_data")
    List<WidgetData> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(WidgetData... widgets);

    @Query("DELETE FROM widget_data")
    void deleteAll();
}
