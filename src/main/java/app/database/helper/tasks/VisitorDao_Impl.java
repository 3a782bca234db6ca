package app.database.helper.tasks;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;

import d.b.k.m.e_2;
import d.s.j_2;
import d.s.m;
import d.s.n;
import d.s.t;
import d.s.v;
import d.s.y;
import d.v.a.f_2;

import g.m.d_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stores Visitor rows through __db. Each write runs c(), then the statement, then i() only if the
 * statement returned normally, and always d() in finally. Reads build Visitor objects from the
 * columns address, date, type, name and id.
 */
public final class VisitorDao_Impl implements NoteDao {
  public final t __db;

  public final n<Visitor> __insertionAdapterOfVisitor;

  public final m<Visitor> __updateAdapterOfVisitor;

  public final y __preparedStmtOfDeleteById;

  public final y __preparedStmtOfDeleteAll;

  public VisitorDao_Impl(t __db) {
    this.__db = __db;
    this.__insertionAdapterOfVisitor = new n<Visitor>(__db) {
      @Override
      public String c() {
        // nullif turns an id of 0 into NULL. SQLite then assigns a new rowid when id is the
        // INTEGER PRIMARY KEY. Any other id is stored as given, and a duplicate aborts the insert.
        return "INSERT OR ABORT INTO `Visitor` (`address`,`date`,`type`,`name`,`id`) VALUES (?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void a(f_2 __stmt, Visitor value) {
        // Each nullable string becomes SQL NULL. type and id are primitives, so they are always
        // bound as numbers.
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
    this.__updateAdapterOfVisitor = new m<Visitor>(__db) {
      @Override
      public String c() {
        // id is bound to both the SET and the WHERE clause, so a row keeps its id. If no row has
        // that id, nothing changes and no error is raised.
        return "UPDATE OR ABORT `Visitor` SET `address` = ?,`date` = ?,`type` = ?,`name` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void a(f_2 __stmt, Visitor value) {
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
        __stmt.bindLong(6, value.id);
      }
    };
    this.__preparedStmtOfDeleteById = new y(__db) {
      @Override
      public String c() {
        final String _query = "DELETE FROM Visitor WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new y(__db) {
      @Override
      public String c() {
        final String _query = "DELETE FROM Visitor";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final Visitor visitor, final d_2<? super g.j_2> continuation) {
    return j_2.a(__db, true, new Callable<g.j_2>() {
      @Override
      public g.j_2 call() throws Exception {
        // If the adapter call throws, i() is skipped and control goes straight to d().
        __db.c();
        try {
          // The id SQLite assigns is not written back to visitor, so a Visitor inserted with id 0
          // still reads 0 afterwards.
          __insertionAdapterOfVisitor.a(visitor);
          __db.i();
          return g.j_2.a;
        } finally {
          __db.d();
        }
      }
    }, continuation);
  }

  @Override
  public Object update(final Visitor visitor, final d_2<? super g.j_2> continuation) {
    return j_2.a(__db, true, new Callable<g.j_2>() {
      @Override
      public g.j_2 call() throws Exception {
        __db.c();
        try {
          __updateAdapterOfVisitor.a(visitor);
          __db.i();
          return g.j_2.a;
        } finally {
          __db.d();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteById(final int id, final d_2<? super g.j_2> continuation) {
    return j_2.a(__db, true, new Callable<g.j_2>() {
      @Override
      public g.j_2 call() throws Exception {
        final f_2 _stmt = __preparedStmtOfDeleteById.a();
        _stmt.bindLong(1, id);
        __db.c();
        try {
          _stmt.executeUpdateDelete();
          __db.i();
          return g.j_2.a;
        } finally {
          __db.d();
          // The statement is handed back to the same holder whether the delete succeeds or throws,
          // and only after d().
          __preparedStmtOfDeleteById.a(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAll(final d_2<? super g.j_2> continuation) {
    return j_2.a(__db, true, new Callable<g.j_2>() {
      @Override
      public g.j_2 call() throws Exception {
        final f_2 _stmt = __preparedStmtOfDeleteAll.a();
        __db.c();
        try {
          _stmt.executeUpdateDelete();
          __db.i();
          return g.j_2.a;
        } finally {
          __db.d();
          __preparedStmtOfDeleteAll.a(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<List<Visitor>> getAll() {
    // Rows come highest id first.
    final String _sql = "SELECT * FROM Visitor ORDER BY id DESC";
    final v _statement = v.a(_sql, 0);
    return __db.e.a(new String[]{"Visitor"}, false, new Callable<List<Visitor>>() {
      @Override
      public List<Visitor> call() throws Exception {
        final Cursor _cursor = e_2.a(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAddress = e_2.a(_cursor, "address");
          final int _cursorIndexOfDate = e_2.a(_cursor, "date");
          final int _cursorIndexOfType = e_2.a(_cursor, "type");
          final int _cursorIndexOfName = e_2.a(_cursor, "name");
          final int _cursorIndexOfId = e_2.a(_cursor, "id");
          // The capacity is the row count, so the list never grows while it is filled.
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
            _item = new Visitor(_tmpAddress,_tmpDate,_tmpType,_tmpName);
            // id is not a constructor argument, so it is set after construction.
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
        // call() never releases the statement, so each run of call() reuses it. It is released
        // only here.
        _statement.d();
      }
    });
  }

  @Override
  public Object getById(final int id, final d_2<? super Visitor> continuation) {
    final String _sql = "SELECT * FROM Visitor WHERE id=?";
    final v _statement = v.a(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return j_2.a(__db, false, _cancellationSignal, new Callable<Visitor>() {
      @Override
      public Visitor call() throws Exception {
        final Cursor _cursor = e_2.a(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAddress = e_2.a(_cursor, "address");
          final int _cursorIndexOfDate = e_2.a(_cursor, "date");
          final int _cursorIndexOfType = e_2.a(_cursor, "type");
          final int _cursorIndexOfName = e_2.a(_cursor, "name");
          final int _cursorIndexOfId = e_2.a(_cursor, "id");
          final Visitor _result;
          // Only the first row is read. When no row matches, the result is null.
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
          // This statement serves a single call, so it is released here, unlike in getAll.
          _statement.d();
        }
      }
    }, continuation);
  }
}
