/*
 * Carries out InitDataDao against Room's SQLite connection. Inserts go through a reusable
 * insertion adapter, and the delete goes through one shared prepared statement. The read maps the
 * newest init_data row into an InitData, finding each column by name. Each method first asserts
 * that it is not inside a suspending transaction, and each write runs in its own transaction.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InitDataDaoImpl implements InitDataDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<InitData> __insertionAdapterOfInitData;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public InitDataDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInitData = new EntityInsertionAdapter<InitData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0, the default of a new InitData, into NULL so SQLite
        // assigns the next rowid. OR ABORT makes a clash with an existing id throw.
        return "INSERT OR ABORT INTO `init_data`(`id`,`initData`,`lastInitTime`,`ttl`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InitData value) {
        // id is a primitive long, so it is always bound, while each boxed column binds NULL when
        // it is unset.
        stmt.bindLong(1, value.id);
        if (value.initData == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.initData);
        }
        if (value.lastInitTime == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.lastInitTime);
        }
        if (value.ttl == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.ttl);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM init_data";
      }
    };
  }

  @Override
  public InitData getLatest() {
    // The query takes no arguments, hence 0. The acquired statement goes back to Room's pool in
    // the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM init_data ORDER BY id DESC LIMIT 1", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the mapping holds whatever column order SELECT *
      // returns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInitData = CursorUtil.getColumnIndexOrThrow(_cursor, "initData");
      final int _cursorIndexOfLastInitTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastInitTime");
      final int _cursorIndexOfTtl = CursorUtil.getColumnIndexOrThrow(_cursor, "ttl");
      // An empty table gives null, and the finally block still closes the cursor.
      if (!_cursor.moveToFirst()) return null;
      final InitData _result = new InitData();
      _result.id = _cursor.getLong(_cursorIndexOfId);
      _result.initData = _cursor.isNull(_cursorIndexOfInitData) ? null : _cursor.getString(_cursorIndexOfInitData);
      _result.lastInitTime = _cursor.isNull(_cursorIndexOfLastInitTime) ? null : _cursor.getLong(_cursorIndexOfLastInitTime);
      _result.ttl = _cursor.isNull(_cursorIndexOfTtl) ? null : _cursor.getLong(_cursorIndexOfTtl);
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(InitData initData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, the transaction is never marked successful, so it rolls back.
      __insertionAdapterOfInitData.insert(initData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released after it ends, even
    // when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }
}
