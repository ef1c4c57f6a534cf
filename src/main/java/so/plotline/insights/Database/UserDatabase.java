/*
 * Declares the local Room schema: nine entity classes mapped to tables at schema version 10. Each
 * DAO has one abstract accessor, which UserDatabase_Impl implements by building that DAO once and
 * then caching it.
 */
package so.plotline.insights.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {Event.class, Attribute.class, WidgetData.class, InitData.class, StoryViewEntity.class,StoredEvent.class, FeatureFlagData.class, ShownNotification.class, DismissedInboxMessage.class}, version = 10)
public abstract class UserDatabase extends RoomDatabase {
    public abstract EventDao getEventDao();
    public abstract AttributeDao getAttributeDao();
    public abstract WidgetDataDao getWidgetDataDao();
    public abstract InitDataDao getInitDataDao();
    public abstract StoryViewDao getStoryViewDao();
    public abstract StoredEventDao getStoredEventDao();
    public abstract FeatureFlagDao getFeatureFlagDao();
    public abstract ShownNotificationDao getShownNotificationDao();
    public abstract InboxMessageDao getInboxMessageDao();
}
