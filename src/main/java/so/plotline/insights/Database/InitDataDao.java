/*
 * Room access to the init_data config cache, which can read the newest row, add a row, or empty
 * the table.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface InitDataDao {
    /** The newest cached config, or null. */
    @Query("SELECT * FROM init_data ORDER BY id DESC LIMIT 1")
    InitData getLatest();

    @Insert
    void insert(InitData initData);

    @Query("DELETE FROM init_data")
    void deleteAll();
}
