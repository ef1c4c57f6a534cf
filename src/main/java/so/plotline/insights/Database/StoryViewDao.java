/*
 * Room data access contract for the storyview table: insert rows, update the view state or hash
 * for one story id, and read one or several rows by id.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StoryViewDao {

    @Insert
    void insert(StoryViewEntity... storyViews);

    /**
     * Matches by storyId only, so an id with no row changes nothing; callers insert first.
     */
    @Query("UPDATE storyview SET last_viewed_slide_index = :lastViewedSlideIndex, content_hash = :contentHash, lastUpdated = :lastUpdated  WHERE storyId = :storyId")
    void updateViewState(String storyId, Integer lastViewedSlideIndex, String contentHash, Long lastUpdated);

    @Query("UPDATE storyview SET content_hash = :contentHash WHERE storyId = :storyId")
    void updateContentHash(String storyId, String contentHash);

    @Query("SELECT * FROM storyview where storyId = :storyId LIMIT 1")
    StoryViewEntity findByStoryId(String storyId);

    @Query("SELECT * FROM storyview where storyId IN (:storyIdList)")
    List<StoryViewEntity> findByStoryIds(List<String> storyIdList);
}
