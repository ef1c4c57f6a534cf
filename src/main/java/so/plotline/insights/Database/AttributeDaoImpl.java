/*
 * Implements AttributeDao on a RoomDatabase. The constructor prepares an insert adapter and one
 * reusable update statement. Each method binds its arguments, runs through a cursor or a
 * transaction, and releases what it acquired.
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
public final class AttributeDaoImpl implements AttributeDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<Attribute> __insertionAdapterOfAttribute;

  public final SharedSQLiteStatement __preparedStmtOfUpdate;

  public AttributeDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAttribute = new EntityInsertionAdapter<Attribute>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: inserting a name that is already stored fails with a constraint error instead
        // of replacing the row.
        return "INSERT OR ABORT INTO `attributes`(`attributeName`,`attribute_value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Attribute value) {
        // The key is bound without a null check because it is the NonNull primary key; only the
        // value may be NULL.
        stmt.bindString(1, value.key);
        if (value.value == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.value);
        }
      }
    };
    // One compiled statement is shared across calls; every acquire in update is matched by a
    // release.
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE attributes SET attribute_value = ? WHERE attributeName = ?";
      }
    };
  }

  @Override
  public Attribute findByKey(String key) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM attributes WHERE attributeName = ? LIMIT 1", 1);
    if (key == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved before moving to the first row, so a table missing either
      // column throws even when no row matches.
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeName");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_value");
      // No matching row gives null; the finally block still closes the cursor and releases the
      // query.
      if (!_cursor.moveToFirst()) return null;
      final Attribute _result = new Attribute();
      _result.key = _cursor.getString(_cursorIndexOfKey);
      _result.value = _cursor.isNull(_cursorIndexOfValue) ? null : _cursor.getString(_cursorIndexOfValue);
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(Attribute attribute) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAttribute.insert(attribute);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(String key, String value) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    // The value is parameter 1 and the key parameter 2, following the order of the placeholders in
    // the SQL.
    if (value == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, value);
    }
    _stmt.bindString(2, key);
    __db.beginTransaction();
    try {
      // An unknown key changes zero rows and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally even on failure, so the next update can acquire the statement again.
      __preparedStmtOfUpdate.release(_stmt);
    }
  }
}
