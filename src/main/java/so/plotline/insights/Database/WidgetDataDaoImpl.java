/*
 * Carries out WidgetDataDao against Room. Upserts bind each WidgetData into one INSERT OR REPLACE
 * statement, the delete reuses a shared prepared statement, and getAll maps every row into a new
 * list, finding each column by name. Each write runs in its own transaction, so when one row of a
 * multi-row upsert fails, none of that call's rows are stored.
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

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WidgetDataDaoImpl implements WidgetDataDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<WidgetData> __insertionAdapterOfWidgetData;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public WidgetDataDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWidgetData = new EntityInsertionAdapter<WidgetData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE drops any row with the same clientElementId before inserting, so each element
        // keeps exactly one row.
        return "INSERT OR REPLACE INTO `widget_data`(`clientElementId`,`widgetData`,`lastUpdated`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WidgetData value) {
        // The key is bound without a null check, since the entity marks it @NonNull.
        stmt.bindString(1, value.clientElementId);
        if (value.widgetData == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.widgetData);
        }
        if (value.lastUpdated == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.lastUpdated);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM widget_data";
      }
    };
  }

  @Override
  public List<WidgetData> getAll() {
    // The query takes no arguments, hence 0. The statement and cursor are released in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM widget_data", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfClientElementId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientElementId");
      final int _cursorIndexOfWidgetData = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetData");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      // The list is sized to the row count up front, so an empty table returns an empty list,
      // never null.
      final List<WidgetData> _result = new ArrayList<WidgetData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WidgetData _item = new WidgetData();
        // The key column is read without an isNull check, which matches its non-null declaration.
        _item.clientElementId = _cursor.getString(_cursorIndexOfClientElementId);
        _item.widgetData = _cursor.isNull(_cursorIndexOfWidgetData) ? null : _cursor.getString(_cursorIndexOfWidgetData);
        _item.lastUpdated = _cursor.isNull(_cursorIndexOfLastUpdated) ? null : _cursor.getLong(_cursorIndexOfLastUpdated);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void upsert(WidgetData... widgets) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All given rows go in under one transaction, and an empty array writes nothing.
      __insertionAdapterOfWidgetData.insert(widgets);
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
