/*
 * Room row of the attributes table, keyed by attribute name, so each name holds at most one value,
 * which may be null.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One stored user attribute. */
@Entity(tableName = "attributes")
public class Attribute {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "attributeName")
    public String key;

    @ColumnInfo(name = "attribute_value")
    public String value;
}
