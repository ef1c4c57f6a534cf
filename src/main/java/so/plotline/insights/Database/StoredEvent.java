package so.plotline.insights.Database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** An event kept for a later batch. */
@Entity(tableName = "stored_events")
public class StoredEvent {
    @PrimaryKey(autoGenerate = true)
    public long eventId;

    public String eventName;

    public String eventProperties;

    public Long timestamp;
}
