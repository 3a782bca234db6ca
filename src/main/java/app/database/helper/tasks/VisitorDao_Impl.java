/*
 * Implements VisitorDao over a RoomDatabase. insert, update, deleteById and deleteAll run as
 * suspend calls through CoroutinesRoom.execute. getById is a one-time suspend read that can be
 * cancelled. getAll returns LiveData that reruns its query whenever the Visitor table changes. The
 * update adapter and the two delete statements are built once in the constructor and shared by
 * every call. Each read rebuilds Visitor objects and copies the id column in after construction.
 */
package app.database.helper.tasks;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.shared.base.helper.database.VisitorDao;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stores Visitor rows through __db. Each write runs beginTransaction(), then the statement, then
 * setTransactionSuccessful() only if the statement returned normally, and always endTransaction()
 * in finally. Reads build Visitor objects from the
 * columns address, date, type, name and id.
 */
public final class VisitorDao_Impl implements VisitorDao {
  /**
   * Shared by all adapters and statements built in the constructor. The invalidation tracker that
   * getAll uses also comes from it.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<Visitor> __insertionAdapterOfVisitor;

  public final EntityDeletionOrUpdateAdapter<Visitor> __updateAdapterOfVisitor;

  public final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public VisitorDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVisitor = new EntityInsertionAdapter<Visitor>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next key. A nonzero id is
        // inserted as given. For example, id 0 stores under a fresh key, while id 7 when row 7
        // already exists aborts and throws.
        return "INSERT OR ABORT INTO `Visitor` (`address`,`date`,`type`,`name`,`id`) VALUES (?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement __stmt, Visitor value) {
        // Bind positions follow the column order in the query. A null field is bound as SQL NULL,
        // which the NOT NULL columns reject.
        if (value.address == null) {
          __stmt.bindNull(1);
        } else {
          __stmt.bindString(1, value.address);
        }
        if (value.date == null) {
          __stmt.bindNull(2);
        } else {
          __stmt.bindString(2, value.date);
        }
        __stmt.bindLong(3, value.type);
        if (value.name == null) {
          __stmt.bindNull(4);
        } else {
          __stmt.bindString(4, value.name);
        }
        __stmt.bindLong(5, value.id);
      }
    };
    this.__updateAdapterOfVisitor = new EntityDeletionOrUpdateAdapter<Visitor>(__db) {
      @Override
      public String createQuery() {
        // The same id fills both the SET and the WHERE, so the row keeps its key. If no row has
        // that id, nothing changes and no error is raised.
        return "UPDATE OR ABORT `Visitor` SET `address` = ?,`date` = ?,`type` = ?,`name` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement __stmt, Visitor value) {
        if (value.address == null) {
          __stmt.bindNull(1);
        } else {
          __stmt.bindString(1, value.address);
        }
        if (value.date == null) {
          __stmt.bindNull(2);
        } else {
          __stmt.bindString(2, value.date);
        }
        __stmt.bindLong(3, value.type);
        if (value.name == null) {
          __stmt.bindNull(4);
        } else {
          __stmt.bindString(4, value.name);
        }
        __stmt.bindLong(5, value.id);
        // Position 6 is the WHERE id, which selects the row to change.
        __stmt.bindLong(6, value.id);
      }
    };
    // Holds one compiled statement that is reused across calls. Each acquire must be matched by a
    // release.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Visitor WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Visitor";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final Visitor visitor, final Continuation<? super Unit> continuation) {
    // The true argument asks Room to run the callable as a transaction. The Object return follows
    // Kotlin's suspend convention: it is either the result or a suspension marker.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If the adapter call throws, setTransactionSuccessful() is skipped and control goes straight
        // to endTransaction().
        __db.beginTransaction();
        try {
          __insertionAdapterOfVisitor.insert(visitor);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object update(final Visitor visitor, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfVisitor.handle(visitor);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteById(final int id, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is taken from the shared holder and bound before the transaction starts.
        // An id with no row deletes nothing without error.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        _stmt.bindLong(1, id);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // The statement is handed back to the same holder whether the delete succeeds or throws,
          // and only after endTransaction().
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          // Removes every row. On an empty table it affects 0 rows and still commits.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<List<Visitor>> getAll() {
    // Newest id first. For example, ids 1, 2 and 5 come back as 5, 2, 1.
    final String _sql = "SELECT * FROM Visitor ORDER BY id DESC";
    // This query object is reused by every rerun of the LiveData. It is released only when the
    // callable is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Listing "Visitor" makes any write to that table trigger a requery. The false argument means
    // the query runs outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Visitor"}, false, new Callable<List<Visitor>>() {
      @Override
      public List<Visitor> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up on every run. A missing column throws instead of
          // returning -1.
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // The list is sized to the cursor's row count. An empty table yields an empty list, not
          // null.
          final List<Visitor> _result = new ArrayList<Visitor>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Visitor _item;
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            // The constructor's null checks still apply, so a NULL read into address, date or name
            // throws here.
            _item = new Visitor(_tmpAddress,_tmpDate,_tmpType,_tmpName);
            // Set after construction because the constructor does not take an id.
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getById(final int id, final Continuation<? super Visitor> continuation) {
    final String _sql = "SELECT * FROM Visitor WHERE id=?";
    // One argument slot, filled by the id bound just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // The cancellation signal lets the running query stop when the calling coroutine is cancelled.
    // The false argument means no transaction is used.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Visitor>() {
      @Override
      public Visitor call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final Visitor _result;
          // Only the first row is read, since id is the key. No matching row gives null.
          if(_cursor.moveToFirst()) {
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _result = new Visitor(_tmpAddress,_tmpDate,_tmpType,_tmpName);
            _result.id = _cursor.getInt(_cursorIndexOfId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike in getAll, this query is built for each call, so it is released as soon as the
          // read ends.
          _statement.release();
        }
      }
    }, continuation);
  }
}
