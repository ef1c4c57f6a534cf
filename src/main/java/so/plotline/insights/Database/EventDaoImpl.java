/*
 * Implements EventDao on a RoomDatabase. upsert writes all six columns with INSERT OR REPLACE
 * inside a transaction, so a row with a known event name replaces the stored row as a whole.
 * findByName reads at most one row back into an Event, turning NULL columns into null fields.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EventDaoImpl implements EventDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<Event> __upsertionAdapterOfEvent;

  public EventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__upsertionAdapterOfEvent = new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // REPLACE removes the conflicting row and inserts the new one, so a null field does not
        // keep the old value: upserting count null over a stored count of 5 leaves NULL.
        return "INSERT OR REPLACE INTO `events`(`eventName`,`count`,`first_used`,`last_used`,`timestamps`,`properties`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        // eventName is the NonNull primary key, so it is bound without a null check.
        stmt.bindString(1, value.eventName);
        // A null boxed field becomes SQL NULL; otherwise the Integer count is widened to a long
        // for bindLong.
        if (value.count == null) stmt.bindNull(2); else stmt.bindLong(2, value.count);
        if (value.firstUsed == null) stmt.bindNull(3); else stmt.bindLong(3, value.firstUsed);
        if (value.lastUsed == null) stmt.bindNull(4); else stmt.bindLong(4, value.lastUsed);
        if (value.timestamps == null) stmt.bindNull(5); else stmt.bindString(5, value.timestamps);
        if (value.properties == null) stmt.bindNull(6); else stmt.bindString(6, value.properties);
      }
    };
  }

  @Override
  public Event findByName(String name) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM events WHERE eventName = ? LIMIT 1", 1);
    if (name == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // All six indexes are resolved before the row check, so a missing column throws even when
      // the name is not stored.
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfFirstUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "first_used");
      final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "last_used");
      final int _cursorIndexOfTimestamps = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamps");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      if (!_cursor.moveToFirst()) return null;
      final Event _result = new Event();
      _result.eventName = _cursor.getString(_cursorIndexOfEventName);
      // isNull is checked first so a NULL column comes back as null rather than as a number.
      _result.count = _cursor.isNull(_cursorIndexOfCount) ? null : _cursor.getInt(_cursorIndexOfCount);
      _result.firstUsed = _cursor.isNull(_cursorIndexOfFirstUsed) ? null : _cursor.getLong(_cursorIndexOfFirstUsed);
      _result.lastUsed = _cursor.isNull(_cursorIndexOfLastUsed) ? null : _cursor.getLong(_cursorIndexOfLastUsed);
      _result.timestamps = _cursor.isNull(_cursorIndexOfTimestamps) ? null : _cursor.getString(_cursorIndexOfTimestamps);
      _result.properties = _cursor.isNull(_cursorIndexOfProperties) ? null : _cursor.getString(_cursorIndexOfProperties);
      return _result;
    } finally {
      _cursor.close();
      // Returns the pooled query object after the cursor is closed.
      _statement.release();
    }
  }

  @Override
  public void upsert(Event event) {
    __db.assertNotSuspendingTransaction();
    // The single insert runs in its own transaction, committed only if it does not throw.
    __db.beginTransaction();
    try {
      __upsertionAdapterOfEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
