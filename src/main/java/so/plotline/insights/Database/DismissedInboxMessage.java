/*
 * Room row recording when a user dismissed a message; the composite key allows one row per message
 * and user.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/** An inbox message that a user dismissed. */
@Entity(tableName = "dismissed_inbox_messages", primaryKeys = {"messageId", "userId"})
public class DismissedInboxMessage {
    @NonNull
    public String messageId;

    @NonNull
    public String userId;

    public long dismissedAt;
}
