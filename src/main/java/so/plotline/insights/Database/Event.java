package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One row per known event name, with its use counts. */
@Entity(tableName = "events")
public class Event {
    @PrimaryKey
    @NonNull
public String eventName;

    public Integer count;

    @ColumnInfo(name = "first_used")
    public Long firstUsed;

    @ColumnInfo(name = "last_used")
    public Long lastUsed;

    public String timestamps;

    public String properties;
}
