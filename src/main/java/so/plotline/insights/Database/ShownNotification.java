package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A notification that was shown, by id. */
@Entity(tableName = "shown_notifications")
public class ShownNotification {
    @PrimaryKey
    @NonNull
    public String notificationId;

    public long shownAtMs;

    public String provider;
}
