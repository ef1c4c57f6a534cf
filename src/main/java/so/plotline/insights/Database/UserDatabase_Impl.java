/*
 * Supplies the concrete SQLite plumbing behind the abstract database. It builds the open helper,
 * whose callback creates, drops and checks the nine tables. It also builds the invalidation
 * tracker that watches those same tables, a bulk clear that empties them all, and nine DAO
 * getters. On first creation createAllTables lays out the schema. On each open onOpen stores the
 * connection and starts the tracker. After a migration validateMigration compares every live table
 * with its expected shape. Each DAO getter caches its DAO in a volatile field of this shared
 * instance.
 */
package so.plotline.insights.Database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class UserDatabase_Impl extends UserDatabase {
    /**
     * Each DAO field stays null until its getter first runs. volatile makes a DAO built under the
     * lock visible to threads that later read the field without locking.
     */
    public volatile EventDao _eventDao;

    public volatile AttributeDao _attributeDao;

    public volatile WidgetDataDao _widgetDataDao;

    public volatile InitDataDao _initDataDao;

    public volatile StoryViewDao _storyViewDao;

    public volatile StoredEventDao _storedEventDao;

    public volatile FeatureFlagDao _featureFlagDao;

    public volatile ShownNotificationDao _shownNotificationDao;

    public volatile InboxMessageDao _inboxMessageDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(10) carries the schema version, which has to equal the version in the @Database
        // annotation. The two strings passed after the delegate are the identity hashes that
        // RoomOpenHelper compares with the value stored in room_master_table, so a schema change
        // made without a version bump is detected on open.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(10) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // IF NOT EXISTS lets this run against a file where some tables already exist
                // without failing. A table keyed by a TEXT name uses it as the primary key, so at
                // most one row per name can exist.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`eventName` TEXT NOT NULL, `count` INTEGER, `first_used` INTEGER, `last_used` INTEGER, `timestamps` TEXT, `properties` TEXT, PRIMARY KEY(`eventName`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `attributes` (`attributeName` TEXT NOT NULL, `attribute_value` TEXT, PRIMARY KEY(`attributeName`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
                // init_data and stored_events use AUTOINCREMENT ids, so SQLite never reuses the id
                // of a deleted row. Because stored_events is keyed by id, it can hold many rows
                // with the same eventName, while events holds one row per eventName.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT, `lastInitTime` INTEGER, `ttl` INTEGER)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL, `last_viewed_slide_index` INTEGER, `content_hash` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`storyId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
                // Backtick quoting lets keyword-like identifiers such as key serve as plain column
                // names.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `feature_flags` (`featureFlagId` TEXT NOT NULL, `key` TEXT, `inTargetGroup` INTEGER, `experimentType` TEXT, `variantId` TEXT, `payload` TEXT, PRIMARY KEY(`featureFlagId`))");
                // shownAtMs is NOT NULL, unlike the nullable INTEGER columns elsewhere, so
                // inserting a row without it fails.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `shown_notifications` (`notificationId` TEXT NOT NULL, `shownAtMs` INTEGER NOT NULL, `provider` TEXT, PRIMARY KEY(`notificationId`))");
                // The composite key records a message once per user. For example, (m1, u1) and
                // (m1, u2) are two separate rows, while a second (m1, u1) is a key conflict.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `dismissed_inbox_messages` (`messageId` TEXT NOT NULL, `userId` TEXT NOT NULL, `dismissedAt` INTEGER NOT NULL, PRIMARY KEY(`messageId`, `userId`))");
                // room_master_table keeps a single row whose identity_hash equals the first hash
                // handed to RoomOpenHelper. INSERT OR REPLACE rewrites that row rather than adding
                // another one if this runs again.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f8c3f87809a5396baf95fd41bab5fd92')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops only the nine entity tables. room_master_table stays in place, and
                // createAllTables rewrites its hash row afterwards.
                _db.execSQL("DROP TABLE IF EXISTS `events`");
                _db.execSQL("DROP TABLE IF EXISTS `attributes`");
                _db.execSQL("DROP TABLE IF EXISTS `widget_data`");
                _db.execSQL("DROP TABLE IF EXISTS `init_data`");
                _db.execSQL("DROP TABLE IF EXISTS `storyview`");
                _db.execSQL("DROP TABLE IF EXISTS `stored_events`");
                _db.execSQL("DROP TABLE IF EXISTS `feature_flags`");
                _db.execSQL("DROP TABLE IF EXISTS `shown_notifications`");
                _db.execSQL("DROP TABLE IF EXISTS `dismissed_inbox_messages`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks is null when no callbacks were registered, hence the guard. The
                // indexed loop calls each callback in list order.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The connection is stored and the tracker started before any callbacks run. A
                // callback that queries through this database therefore finds change tracking
                // already set up.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Drops the FTS content sync triggers before the migration steps run, so schema
                // changes are not made with those triggers still attached.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Left empty: no work is needed after a migration for these tables.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void validateMigration(SupportSQLiteDatabase _db) {
                // Each block builds the expected TableInfo for one table and compares it with
                // TableInfo.read, which reads the live schema. The Column arguments are name, SQL
                // type, not-null flag and primary-key position, where 0 means the column is not
                // part of the key. The first mismatch throws, so tables after it are not checked.
                final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(6);
                // eventName is the only key column, so it is not-null with position 1. Every other
                // events column is nullable with position 0.
                _columnsEvents.put("eventName", new TableInfo.Column("eventName", "TEXT", true, 1));
                _columnsEvents.put("count", new TableInfo.Column("count", "INTEGER", false, 0));
                _columnsEvents.put("first_used", new TableInfo.Column("first_used", "INTEGER", false, 0));
                _columnsEvents.put("last_used", new TableInfo.Column("last_used", "INTEGER", false, 0));
                _columnsEvents.put("timestamps", new TableInfo.Column("timestamps", "TEXT", false, 0));
                _columnsEvents.put("properties", new TableInfo.Column("properties", "TEXT", false, 0));
                // Empty foreign-key and index sets require the live table to have none either. An
                // index added by hand would make the comparison fail.
                final HashSet<TableInfo.ForeignKey> _foreignKeysEvents = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesEvents = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
                final TableInfo _existingEvents = TableInfo.read(_db, "events");
                // A mismatch throws IllegalStateException carrying both schemas. A migration that
                // left a column type, nullability or key different stops the open instead of
                // running against the wrong layout.
                if (! _infoEvents.equals(_existingEvents)) {
                    throw new IllegalStateException("Migration didn't properly handle events(so.plotline.insights.Database.Event).\n"
                            + " Expected:\n" + _infoEvents + "\n"
                            + " Found:\n" + _existingEvents);
                }
                final HashMap<String, TableInfo.Column> _columnsAttributes = new HashMap<String, TableInfo.Column>(2);
                _columnsAttributes.put("attributeName", new TableInfo.Column("attributeName", "TEXT", true, 1));
                _columnsAttributes.put("attribute_value", new TableInfo.Column("attribute_value", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAttributes = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAttributes = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAttributes = new TableInfo("attributes", _columnsAttributes, _foreignKeysAttributes, _indicesAttributes);
                final TableInfo _existingAttributes = TableInfo.read(_db, "attributes");
                if (! _infoAttributes.equals(_existingAttributes)) {
                    throw new IllegalStateException("Migration didn't properly handle attributes(so.plotline.insights.Database.Attribute).\n"
                            + " Expected:\n" + _infoAttributes + "\n"
                            + " Found:\n" + _existingAttributes);
                }
                final HashMap<String, TableInfo.Column> _columnsWidgetData = new HashMap<String, TableInfo.Column>(3);
                _columnsWidgetData.put("clientElementId", new TableInfo.Column("clientElementId", "TEXT", true, 1));
                _columnsWidgetData.put("widgetData", new TableInfo.Column("widgetData", "TEXT", false, 0));
                _columnsWidgetData.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysWidgetData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesWidgetData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoWidgetData = new TableInfo("widget_data", _columnsWidgetData, _foreignKeysWidgetData, _indicesWidgetData);
                final TableInfo _existingWidgetData = TableInfo.read(_db, "widget_data");
                if (! _infoWidgetData.equals(_existingWidgetData)) {
                    throw new IllegalStateException("Migration didn't properly handle widget_data(so.plotline.insights.Database.WidgetData).\n"
                            + " Expected:\n" + _infoWidgetData + "\n"
                            + " Found:\n" + _existingWidgetData);
                }
                final HashMap<String, TableInfo.Column> _columnsInitData = new HashMap<String, TableInfo.Column>(4);
                // id is checked as not-null with key position 1, matching the AUTOINCREMENT
                // primary key in createAllTables.
                _columnsInitData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsInitData.put("initData", new TableInfo.Column("initData", "TEXT", false, 0));
                _columnsInitData.put("lastInitTime", new TableInfo.Column("lastInitTime", "INTEGER", false, 0));
                _columnsInitData.put("ttl", new TableInfo.Column("ttl", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysInitData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesInitData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoInitData = new TableInfo("init_data", _columnsInitData, _foreignKeysInitData, _indicesInitData);
                final TableInfo _existingInitData = TableInfo.read(_db, "init_data");
                if (! _infoInitData.equals(_existingInitData)) {
                    throw new IllegalStateException("Migration didn't properly handle init_data(so.plotline.insights.Database.InitData).\n"
                            + " Expected:\n" + _infoInitData + "\n"
                            + " Found:\n" + _existingInitData);
                }
                final HashMap<String, TableInfo.Column> _columnsStoryview = new HashMap<String, TableInfo.Column>(4);
                _columnsStoryview.put("storyId", new TableInfo.Column("storyId", "TEXT", true, 1));
                _columnsStoryview.put("last_viewed_slide_index", new TableInfo.Column("last_viewed_slide_index", "INTEGER", false, 0));
                _columnsStoryview.put("content_hash", new TableInfo.Column("content_hash", "TEXT", false, 0));
                _columnsStoryview.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysStoryview = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesStoryview = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoStoryview = new TableInfo("storyview", _columnsStoryview, _foreignKeysStoryview, _indicesStoryview);
                final TableInfo _existingStoryview = TableInfo.read(_db, "storyview");
                if (! _infoStoryview.equals(_existingStoryview)) {
                    throw new IllegalStateException("Migration didn't properly handle storyview(so.plotline.insights.Database.StoryView).\n"
                            + " Expected:\n" + _infoStoryview + "\n"
                            + " Found:\n" + _existingStoryview);
                }
                final HashMap<String, TableInfo.Column> _columnsStoredEvents = new HashMap<String, TableInfo.Column>(4);
                _columnsStoredEvents.put("eventId", new TableInfo.Column("eventId", "INTEGER", true, 1));
                _columnsStoredEvents.put("eventName", new TableInfo.Column("eventName", "TEXT", false, 0));
                _columnsStoredEvents.put("eventProperties", new TableInfo.Column("eventProperties", "TEXT", false, 0));
                _columnsStoredEvents.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysStoredEvents = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesStoredEvents = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoStoredEvents = new TableInfo("stored_events", _columnsStoredEvents, _foreignKeysStoredEvents, _indicesStoredEvents);
                final TableInfo _existingStoredEvents = TableInfo.read(_db, "stored_events");
                if (! _infoStoredEvents.equals(_existingStoredEvents)) {
                    throw new IllegalStateException("Migration didn't properly handle stored_events(so.plotline.insights.Database.StoredEvent).\n"
                            + " Expected:\n" + _infoStoredEvents + "\n"
                            + " Found:\n" + _existingStoredEvents);
                }
                final HashMap<String, TableInfo.Column> _columnsFeatureFlags = new HashMap<String, TableInfo.Column>(6);
                _columnsFeatureFlags.put("featureFlagId", new TableInfo.Column("featureFlagId", "TEXT", true, 1));
                _columnsFeatureFlags.put("key", new TableInfo.Column("key", "TEXT", false, 0));
                _columnsFeatureFlags.put("inTargetGroup", new TableInfo.Column("inTargetGroup", "INTEGER", false, 0));
                _columnsFeatureFlags.put("experimentType", new TableInfo.Column("experimentType", "TEXT", false, 0));
                _columnsFeatureFlags.put("variantId", new TableInfo.Column("variantId", "TEXT", false, 0));
                _columnsFeatureFlags.put("payload", new TableInfo.Column("payload", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFeatureFlags = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFeatureFlags = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFeatureFlags = new TableInfo("feature_flags", _columnsFeatureFlags, _foreignKeysFeatureFlags, _indicesFeatureFlags);
                final TableInfo _existingFeatureFlags = TableInfo.read(_db, "feature_flags");
                if (! _infoFeatureFlags.equals(_existingFeatureFlags)) {
                    throw new IllegalStateException("Migration didn't properly handle feature_flags(so.plotline.insights.Database.FeatureFlagData).\n"
                            + " Expected:\n" + _infoFeatureFlags + "\n"
                            + " Found:\n" + _existingFeatureFlags);
                }
                final HashMap<String, TableInfo.Column> _columnsShownNotifications = new HashMap<String, TableInfo.Column>(3);
                _columnsShownNotifications.put("notificationId", new TableInfo.Column("notificationId", "TEXT", true, 1));
                // shownAtMs is flagged not-null even though its key position is 0, because the
                // column is NOT NULL without being part of the key.
                _columnsShownNotifications.put("shownAtMs", new TableInfo.Column("shownAtMs", "INTEGER", true, 0));
                _columnsShownNotifications.put("provider", new TableInfo.Column("provider", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysShownNotifications = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesShownNotifications = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoShownNotifications = new TableInfo("shown_notifications", _columnsShownNotifications, _foreignKeysShownNotifications, _indicesShownNotifications);
                final TableInfo _existingShownNotifications = TableInfo.read(_db, "shown_notifications");
                if (! _infoShownNotifications.equals(_existingShownNotifications)) {
                    throw new IllegalStateException("Migration didn't properly handle shown_notifications(so.plotline.insights.Database.ShownNotification).\n"
                            + " Expected:\n" + _infoShownNotifications + "\n"
                            + " Found:\n" + _existingShownNotifications);
                }
                final HashMap<String, TableInfo.Column> _columnsDismissedInboxMessages = new HashMap<String, TableInfo.Column>(3);
                _columnsDismissedInboxMessages.put("messageId", new TableInfo.Column("messageId", "TEXT", true, 1));
                // messageId has key position 1 and userId position 2, in the same order as PRIMARY
                // KEY(messageId, userId).
                _columnsDismissedInboxMessages.put("userId", new TableInfo.Column("userId", "TEXT", true, 2));
                // dismissedAt is not-null and outside the key, mirroring its NOT NULL declaration.
                _columnsDismissedInboxMessages.put("dismissedAt", new TableInfo.Column("dismissedAt", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDismissedInboxMessages = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDismissedInboxMessages = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDismissedInboxMessages = new TableInfo("dismissed_inbox_messages", _columnsDismissedInboxMessages, _foreignKeysDismissedInboxMessages, _indicesDismissedInboxMessages);
                final TableInfo _existingDismissedInboxMessages = TableInfo.read(_db, "dismissed_inbox_messages");
                if (! _infoDismissedInboxMessages.equals(_existingDismissedInboxMessages)) {
                    throw new IllegalStateException("Migration didn't properly handle dismissed_inbox_messages(so.plotline.insights.Database.DismissedInboxMessage).\n"
                            + " Expected:\n" + _infoDismissedInboxMessages + "\n"
                            + " Found:\n" + _existingDismissedInboxMessages);
                }
            }
        }, "f8c3f87809a5396baf95fd41bab5fd92", "167cb15bce08eb37a33cb5262442af4a");
        // The helper is configured with the caller's context, the database name and the callback
        // above. The factory supplied in the configuration decides which SQLite implementation
        // backs it.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        // The helper is returned unopened. The create, migrate and open hooks above run when a
        // database is first requested from it.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // The shadow-table and view maps are empty because createAllTables declares no FTS tables
        // or views. The tracker watches the nine entity tables named below, so a write to any of
        // them can notify observers.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "events","attributes","widget_data","init_data","storyview","stored_events","feature_flags","shown_notifications","dismissed_inbox_messages");
    }

    @Override
    public void clearAllTables() {
        // Rejects calls on the main thread, since deleting every row and then vacuuming can block
        // for a long time.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All nine deletes run in one transaction, so either every table is emptied or, if a
            // delete throws, none is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `events`");
            _db.execSQL("DELETE FROM `attributes`");
            _db.execSQL("DELETE FROM `widget_data`");
            _db.execSQL("DELETE FROM `init_data`");
            _db.execSQL("DELETE FROM `storyview`");
            _db.execSQL("DELETE FROM `stored_events`");
            _db.execSQL("DELETE FROM `feature_flags`");
            _db.execSQL("DELETE FROM `shown_notifications`");
            _db.execSQL("DELETE FROM `dismissed_inbox_messages`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction sits in finally so the transaction is closed even when a delete
            // throws. If setTransactionSuccessful was not reached, the deletes roll back.
            super.endTransaction();
            // A full WAL checkpoint writes the logged pages back into the main file before VACUUM.
            // The cursor is closed at once because only the side effect of the query matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction. It is therefore skipped when this call
            // is nested in an outer transaction that endTransaction did not finish.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public EventDao getEventDao() {
        // Double-checked lazy creation: the unlocked read returns the cached DAO on later calls.
        // The second check under the lock stops two threads that both saw null from building two
        // instances. Every getter below follows the same pattern.
        if (_eventDao != null) {
            return _eventDao;
        } else {
            synchronized(this) {
                if(_eventDao == null) {
                    // The DAO is built with this database instance and assigned before returning,
                    // so later callers take the unlocked path.
                    _eventDao = new EventDaoImpl(this);
                }
                return _eventDao;
            }
        }
    }

    @Override
    public AttributeDao getAttributeDao() {
        if (_attributeDao != null) {
            return _attributeDao;
        } else {
            synchronized(this) {
                if(_attributeDao == null) {
                    _attributeDao = new AttributeDaoImpl(this);
                }
                return _attributeDao;
            }
        }
    }

    @Override
    public WidgetDataDao getWidgetDataDao() {
        if (_widgetDataDao != null) {
            return _widgetDataDao;
        } else {
            synchronized(this) {
                if(_widgetDataDao == null) {
                    _widgetDataDao = new WidgetDataDaoImpl(this);
                }
                return _widgetDataDao;
            }
        }
    }

    @Override
    public InitDataDao getInitDataDao() {
        if (_initDataDao != null) {
            return _initDataDao;
        } else {
            synchronized(this) {
                if(_initDataDao == null) {
                    _initDataDao = new InitDataDaoImpl(this);
                }
                return _initDataDao;
            }
        }
    }

    @Override
    public StoryViewDao getStoryViewDao() {
        if (_storyViewDao != null) {
            return _storyViewDao;
        } else {
            synchronized(this) {
                if(_storyViewDao == null) {
                    _storyViewDao = new StoryViewDaoImpl(this);
                }
                return _storyViewDao;
            }
        }
    }

    @Override
    public StoredEventDao getStoredEventDao() {
        if (_storedEventDao != null) {
            return _storedEventDao;
        } else {
            synchronized(this) {
                if(_storedEventDao == null) {
                    _storedEventDao = new StoredEventDaoImpl(this);
                }
                return _storedEventDao;
            }
        }
    }

    @Override
    public FeatureFlagDao getFeatureFlagDao() {
        if (_featureFlagDao != null) {
            return _featureFlagDao;
        } else {
            synchronized(this) {
                if(_featureFlagDao == null) {
                    _featureFlagDao = new FeatureFlagDaoImpl(this);
                }
                return _featureFlagDao;
            }
        }
    }

    @Override
    public ShownNotificationDao getShownNotificationDao() {
        if (_shownNotificationDao != null) {
            return _shownNotificationDao;
        } else {
            synchronized(this) {
                if(_shownNotificationDao == null) {
                    _shownNotificationDao = new ShownNotificationDaoImpl(this);
                }
                return _shownNotificationDao;
            }
        }
    }

    @Override
    public InboxMessageDao getInboxMessageDao() {
        if (_inboxMessageDao != null) {
            return _inboxMessageDao;
        } else {
            synchronized(this) {
                if(_inboxMessageDao == null) {
                    // As with the other getters, at most one InboxMessageDaoImpl is built per
                    // database instance, and it is kept in the field from then on.
                    _inboxMessageDao = new InboxMessageDaoImpl(this);
                }
                return _inboxMessageDao;
            }
        }
    }
}
