/*
 * Room access to attributes: read one row by name, insert a row for a new name, or overwrite the
 * value stored under an existing name.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface AttributeDao {
    /** Null when the key was never stored. */
    @Query("SELECT * FROM attributes WHERE attributeName = :key LIMIT 1")
    Attribute findByKey(String key);

    @Insert
    void insert(Attribute attribute);

    @Query("UPDATE attributes SET attribute_value = :value WHERE attributeName = :key")
    void update(String key, String value);
}
