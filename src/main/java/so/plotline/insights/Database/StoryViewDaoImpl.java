/*
 * Room-style implementation of StoryViewDao that runs each query against one RoomDatabase. Writes
 * bind their arguments into reusable statements created in the constructor and run inside a
 * transaction. Reads acquire a pooled RoomSQLiteQuery and map each cursor row into a
 * StoryViewEntity, keeping nullable columns null. They release the cursor and query in finally
 * blocks.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StoryViewDaoImpl implements StoryViewDao {
  public final RoomDatabase __db;

  // Holds the insert statement and binds each entity's four fields in column order.
  public final EntityInsertionAdapter __insertionAdapterOfStoryViewEntity;

  // Shared statements are compiled once and reused; acquire and release must pair on every call,
  // which the finally blocks ensure.
  public final SharedSQLiteStatement __preparedStmtOfUpdateViewState;

  public final SharedSQLiteStatement __preparedStmtOfUpdateContentHash;

  public StoryViewDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStoryViewEntity = new EntityInsertionAdapter<StoryViewEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT means a second insert for an existing storyId fails with a constraint error
        // instead of replacing the row; changes to a row go through updateViewState.
        return "INSERT OR ABORT INTO `storyview`(`storyId`,`last_viewed_slide_index`,`content_hash`,`lastUpdated`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StoryViewEntity value) {
        // Each nullable field binds SQL NULL rather than a value; positions 1 to 4 must match the
        // column list above.
        if (value.storyId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.storyId);
        }
        if (value.lastViewedSlideIndex == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.lastViewedSlideIndex);
        }
        if (value.contentHash == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.contentHash);
        }
        if (value.lastUpdated == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.lastUpdated);
        }
      }
    };
    this.__preparedStmtOfUpdateViewState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE storyview SET last_viewed_slide_index = ?, content_hash = ?, lastUpdated = ?  WHERE storyId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateContentHash = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE storyview SET content_hash = ? WHERE storyId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(StoryViewEntity... storyViews) {
    // Room's guard against running this blocking call inside a coroutine transaction.
    __db.assertNotSuspendingTransaction();
    // All entities in one call share a transaction, so a failing row rolls back the earlier ones.
    __db.beginTransaction();
    try {
      __insertionAdapterOfStoryViewEntity.insert(storyViews);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateViewState(String storyId, Integer lastViewedSlideIndex, String contentHash,
      Long lastUpdated) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateViewState.acquire();
    // Bind order follows the SQL: the three SET values take slots 1 to 3 and the WHERE storyId
    // takes slot 4.
    int _argIndex = 1;
    if (lastViewedSlideIndex == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, lastViewedSlideIndex);
    }
    _argIndex = 2;
    if (contentHash == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, contentHash);
    }
    _argIndex = 3;
    if (lastUpdated == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, lastUpdated);
    }
    _argIndex = 4;
    if (storyId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, storyId);
    }
    __db.beginTransaction();
    try {
      // The affected row count is discarded, so callers cannot tell whether any row matched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction, so the statement returns to the shared slot on success
      // or failure.
      __preparedStmtOfUpdateViewState.release(_stmt);
    }
  }

  @Override
  public void updateContentHash(String storyId, String contentHash) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateContentHash.acquire();
    // Only the hash column changes; slide index and lastUpdated keep their stored values.
    int _argIndex = 1;
    if (contentHash == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, contentHash);
    }
    _argIndex = 2;
    if (storyId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, storyId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateContentHash.release(_stmt);
    }
  }

  @Override
  public StoryViewEntity findByStoryId(String storyId) {
    final String _sql = "SELECT * FROM storyview where storyId = ? LIMIT 1";
    // Pooled query with one bind slot; it is released in the finally block together with the
    // cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and storyId = NULL matches no row in SQL, so the method returns null.
    if (storyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, storyId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column indexes are resolved by name and throw if the table lacks a column, so a schema
      // mismatch fails loudly.
      final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
      final int _cursorIndexOfLastViewedSlideIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "last_viewed_slide_index");
      final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "content_hash");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final StoryViewEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new StoryViewEntity();
        _result.storyId = _cursor.getString(_cursorIndexOfStoryId);
        // The isNull checks keep missing values null; reading them with getInt or getLong would
        // give 0.
        if (_cursor.isNull(_cursorIndexOfLastViewedSlideIndex)) {
          _result.lastViewedSlideIndex = null;
        } else {
          _result.lastViewedSlideIndex = _cursor.getInt(_cursorIndexOfLastViewedSlideIndex);
        }
        _result.contentHash = _cursor.getString(_cursorIndexOfContentHash);
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _result.lastUpdated = null;
        } else {
          _result.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
      } else {
        // No row gives null rather than an empty entity; StoryViewSaveTask relies on this to
        // choose insert.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StoryViewEntity> findByStoryIds(List<String> storyIdList) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM storyview where storyId IN (");
    final int _inputSize = storyIdList.size();
    // One placeholder per id is appended, e.g. three ids give IN (?,?,?) and three bind slots.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids bind in list order from slot 1; a duplicate id binds twice but its row is still returned
    // once.
    for (String _item : storyIdList) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
      final int _cursorIndexOfLastViewedSlideIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "last_viewed_slide_index");
      final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "content_hash");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final List<StoryViewEntity> _result = new ArrayList<StoryViewEntity>(_cursor.getCount());
      // Rows come back in cursor order, not input order, and ids without a stored row are simply
      // absent.
      while(_cursor.moveToNext()) {
        final StoryViewEntity _storyView;
        _storyView = new StoryViewEntity();
        _storyView.storyId = _cursor.getString(_cursorIndexOfStoryId);
        if (_cursor.isNull(_cursorIndexOfLastViewedSlideIndex)) {
          _storyView.lastViewedSlideIndex = null;
        } else {
          _storyView.lastViewedSlideIndex = _cursor.getInt(_cursorIndexOfLastViewedSlideIndex);
        }
        _storyView.contentHash = _cursor.getString(_cursorIndexOfContentHash);
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _storyView.lastUpdated = null;
        } else {
          _storyView.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
        _result.add(_storyView);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
