/*
 * Room row for the storyview table, keyed by story id, holding a slide index, the content hash it
 * was seen against and a millisecond update time.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "storyview")
public class StoryViewEntity {

    @PrimaryKey
    @NonNull
    public String storyId;

    @ColumnInfo(name = "last_viewed_slide_index")
    public Integer lastViewedSlideIndex;

    @ColumnInfo(name = "content_hash")
    public String contentHash;

    public Long lastUpdated;
}
