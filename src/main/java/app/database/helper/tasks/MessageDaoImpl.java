package app.database.helper.tasks;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;

import d.b.k.m.e_2;

import d.s.CoroutinesRoom;
import d.s.EntityDeletionOrUpdateAdapter;
import d.s.EntityInsertionAdapter;
import d.s.RoomDatabase;
import d.s.RoomSQLiteQuery;
import d.s.SharedSQLiteStatement;

import d.v.a.SupportSQLiteStatement;

import g.Unit;
import g.m.Continuation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Maps Message rows to Message2. bookmarked is stored as 1 or 0, and getBookmarked filters on 1,
 * so both must keep this encoding.
 */
public final class MessageDaoImpl implements MessageDao {
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<Message2> __insertionAdapterOfMessage2;
    public final EntityDeletionOrUpdateAdapter<Message2> __updateAdapterOfMessage2;
    public final SharedSQLiteStatement __preparedStmtOfDeleteById;
    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    @Override
    public Object insert(final Message2 msg, Continuation<? super Unit> $completion) throws Exception {
        return CoroutinesRoom.a(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // c() comes before try and d() sits in finally, so d() follows c() even when the
                // insert throws. i() is reached only after a successful insert.
                MessageDaoImpl.this.__db.c();
                try {
                    MessageDaoImpl.this.__insertionAdapterOfMessage2.a(msg);
                    MessageDaoImpl.this.__db.i();
                    return Unit.a;
                } finally {
                    MessageDaoImpl.this.__db.d();
                }
            }
        }, $completion);
    }

    @Override
    public Object update(final Message2 msg, Continuation<? super Unit> $completion) throws Exception {
        return CoroutinesRoom.a(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // Same c/i/d order as insert: i() only on success, d() always.
                MessageDaoImpl.this.__db.c();
                try {
                    MessageDaoImpl.this.__updateAdapterOfMessage2.a(msg);
                    MessageDaoImpl.this.__db.i();
                    return Unit.a;
                } finally {
                    MessageDaoImpl.this.__db.d();
                }
            }
        }, $completion);
    }

    @Override
    public Object getById(final int id, Continuation<? super Message2> $completion) throws Exception {
        // Released in finally after a single run, so each getById call builds its own statement.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.a("SELECT * FROM Message WHERE id=?", 1);
        _statement.bindLong(1, (long) id);
        return CoroutinesRoom.a(this.__db, false, new CancellationSignal(), new Callable<Message2>() {
            @Override
            public Message2 call() {
                Message2 _result = null;
                Cursor _cursor = e_2.a(MessageDaoImpl.this.__db, _statement, false, (CancellationSignal) null);
                try {
                    // Columns are found by name, so the column order of SELECT * does not matter.
                    int _cursorIndexOfMsgId = e_2.a(_cursor, "msgId");
                    int _cursorIndexOfAddress = e_2.a(_cursor, "address");
                    int _cursorIndexOfDate = e_2.a(_cursor, "date");
                    int _cursorIndexOfText = e_2.a(_cursor, "text");
                    int _cursorIndexOfType = e_2.a(_cursor, "type");
                    int _cursorIndexOfBookmarked = e_2.a(_cursor, "bookmarked");
                    int _cursorIndexOfId = e_2.a(_cursor, "id");
                    // No matching row leaves _result null.
                    if (_cursor.moveToFirst()) {
                        long msgId = _cursor.getLong(_cursorIndexOfMsgId);
                        String address;
                        // Only address, date and text are checked for NULL. msgId, type and
                        // bookmarked are read as numbers directly.
                        if (_cursor.isNull(_cursorIndexOfAddress)) {
                            address = null;
                        } else {
                            address = _cursor.getString(_cursorIndexOfAddress);
                        }

                        String date;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            date = null;
                        } else {
                            date = _cursor.getString(_cursorIndexOfDate);
                        }

                        String text;
                        if (_cursor.isNull(_cursorIndexOfText)) {
                            text = null;
                        } else {
                            text = _cursor.getString(_cursorIndexOfText);
                        }

                        int type = _cursor.getInt(_cursorIndexOfType);
                        boolean bookmarked = _cursor.getInt(_cursorIndexOfBookmarked) != 0;
                        _result = new Message2(msgId, address, date, text, type, bookmarked);
                        // id is not a constructor parameter, so it is set after construction.
                        _result.id = _cursor.getInt(_cursorIndexOfId);
                    }
                } finally {
                    _cursor.close();
                    _statement.d();
                }

                return _result;
            }
        }, $completion);
    }

    @Override
    public Object getByMsgId(final long msgId, Continuation<? super Message2> $completion) throws Exception {
        // msgId is not the key used by update or delete. Several rows may share it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.a("SELECT * FROM Message WHERE msgId=?", 1);
        _statement.bindLong(1, msgId);
        return CoroutinesRoom.a(this.__db, false, new CancellationSignal(), new Callable<Message2>() {
            @Override
            public Message2 call() {
                Message2 _result = null;
                Cursor _cursor = e_2.a(MessageDaoImpl.this.__db, _statement, false, (CancellationSignal) null);
                try {
                    int _cursorIndexOfMsgId = e_2.a(_cursor, "msgId");
                    int _cursorIndexOfAddress = e_2.a(_cursor, "address");
                    int _cursorIndexOfDate = e_2.a(_cursor, "date");
                    int _cursorIndexOfText = e_2.a(_cursor, "text");
                    int _cursorIndexOfType = e_2.a(_cursor, "type");
                    int _cursorIndexOfBookmarked = e_2.a(_cursor, "bookmarked");
                    int _cursorIndexOfId = e_2.a(_cursor, "id");
                    // Only the first row is used. With duplicate msgId values and no ORDER BY,
                    // which one comes back is not fixed.
                    if (_cursor.moveToFirst()) {
                        long msgId = _cursor.getLong(_cursorIndexOfMsgId);
                        String address;
                        if (_cursor.isNull(_cursorIndexOfAddress)) {
                            address = null;
                        } else {
                            address = _cursor.getString(_cursorIndexOfAddress);
                        }

                        String date;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            date = null;
                        } else {
                            date = _cursor.getString(_cursorIndexOfDate);
                        }

                        String text;
                        if (_cursor.isNull(_cursorIndexOfText)) {
                            text = null;
                        } else {
                            text = _cursor.getString(_cursorIndexOfText);
                        }

                        int type = _cursor.getInt(_cursorIndexOfType);
                        boolean bookmarked = _cursor.getInt(_cursorIndexOfBookmarked) != 0;
                        _result = new Message2(msgId, address, date, text, type, bookmarked);
                        _result.id = _cursor.getInt(_cursorIndexOfId);
                    }
                } finally {
                    _cursor.close();
                    _statement.d();
                }

                return _result;
            }
        }, $completion);
    }

    @Override
    public LiveData<List<Message2>> getAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.a("SELECT * FROM Message ORDER BY id DESC", 0);
        // Only the Message table is named here.
        return this.__db.e.a(new String[]{"Message"}, false, new Callable<List<Message2>>() {
            @Override
            public List<Message2> call() {
                Cursor _cursor = e_2.a(MessageDaoImpl.this.__db, _statement, false, (CancellationSignal) null);

                List<Message2> _result;
                try {
                    int _cursorIndexOfMsgId = e_2.a(_cursor, "msgId");
                    int _cursorIndexOfAddress = e_2.a(_cursor, "address");
                    int _cursorIndexOfDate = e_2.a(_cursor, "date");
                    int _cursorIndexOfText = e_2.a(_cursor, "text");
                    int _cursorIndexOfType = e_2.a(_cursor, "type");
                    int _cursorIndexOfBookmarked = e_2.a(_cursor, "bookmarked");
                    int _cursorIndexOfId = e_2.a(_cursor, "id");
                    // An empty table yields an empty list, not null.
                    _result = new ArrayList<>(_cursor.getCount());

                    while (_cursor.moveToNext()) {
                        long msgId = _cursor.getLong(_cursorIndexOfMsgId);
                        String address;
                        if (_cursor.isNull(_cursorIndexOfAddress)) {
                            address = null;
                        } else {
                            address = _cursor.getString(_cursorIndexOfAddress);
                        }

                        String date;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            date = null;
                        } else {
                            date = _cursor.getString(_cursorIndexOfDate);
                        }

                        String text;
                        if (_cursor.isNull(_cursorIndexOfText)) {
                            text = null;
                        } else {
                            text = _cursor.getString(_cursorIndexOfText);
                        }

                        int type = _cursor.getInt(_cursorIndexOfType);
                        boolean bookmarked = _cursor.getInt(_cursorIndexOfBookmarked) != 0;
                        Message2 _item = new Message2(msgId, address, date, text, type, bookmarked);
                        _item.id = _cursor.getInt(_cursorIndexOfId);
                        _result.add(_item);
                    }
                } finally {
                    _cursor.close();
                }

                return _result;
            }

            // _statement is captured once and used by every call(), so it is released here rather
            // than in call's finally.
            @Override
            public void finalize() {
                _statement.d();
            }
        });
    }

    @Override
    public LiveData<List<Message2>> getBookmarked() {
        // Matches the 1 that the adapters bind for bookmarked true.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.a("SELECT * FROM Message WHERE bookmarked = 1 ORDER BY id DESC", 0);
        return this.__db.e.a(new String[]{"Message"}, false, new Callable<List<Message2>>() {
            @Override
            public List<Message2> call() {
                Cursor _cursor = e_2.a(MessageDaoImpl.this.__db, _statement, false, (CancellationSignal) null);

                List<Message2> _result;
                try {
                    int _cursorIndexOfMsgId = e_2.a(_cursor, "msgId");
                    int _cursorIndexOfAddress = e_2.a(_cursor, "address");
                    int _cursorIndexOfDate = e_2.a(_cursor, "date");
                    int _cursorIndexOfText = e_2.a(_cursor, "text");
                    int _cursorIndexOfType = e_2.a(_cursor, "type");
                    int _cursorIndexOfBookmarked = e_2.a(_cursor, "bookmarked");
                    int _cursorIndexOfId = e_2.a(_cursor, "id");
                    _result = new ArrayList<>(_cursor.getCount());

                    while (_cursor.moveToNext()) {
                        long msgId = _cursor.getLong(_cursorIndexOfMsgId);
                        String address;
                        if (_cursor.isNull(_cursorIndexOfAddress)) {
                            address = null;
                        } else {
                            address = _cursor.getString(_cursorIndexOfAddress);
                        }

                        String date;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            date = null;
                        } else {
                            date = _cursor.getString(_cursorIndexOfDate);
                        }

                        String text;
                        if (_cursor.isNull(_cursorIndexOfText)) {
                            text = null;
                        } else {
                            text = _cursor.getString(_cursorIndexOfText);
                        }

                        int type = _cursor.getInt(_cursorIndexOfType);
                        boolean bookmarked = _cursor.getInt(_cursorIndexOfBookmarked) != 0;
                        Message2 _item = new Message2(msgId, address, date, text, type, bookmarked);
                        _item.id = _cursor.getInt(_cursorIndexOfId);
                        _result.add(_item);
                    }
                } finally {
                    _cursor.close();
                }

                return _result;
            }

            // Same lifetime as in getAll: the statement outlives each call().
            @Override
            public void finalize() {
                _statement.d();
            }
        });
    }

    @Override
    public Object deleteById(final int id, Continuation<? super Unit> $completion) throws Exception {
        return CoroutinesRoom.a(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // The shared statement is taken and bound before c(), so a failure here happens
                // outside the c/d pair.
                SupportSQLiteStatement _stmt = MessageDaoImpl.this.__preparedStmtOfDeleteById.a();
                _stmt.bindLong(1, (long) id);
                MessageDaoImpl.this.__db.c();
                try {
                    _stmt.executeUpdateDelete();
                    MessageDaoImpl.this.__db.i();
                    return Unit.a;
                } finally {
                    MessageDaoImpl.this.__db.d();
                    // hand the shared statement back
                    SharedSQLiteStatement shared = MessageDaoImpl.this.__preparedStmtOfDeleteById;
                    // Only the instance held in shared.c resets shared.a. Any other instance is
                    // left as it is.
                    if (_stmt == shared.c) {
                        shared.a.set(false);
                    }
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteAll(Continuation<? super Unit> $completion) throws Exception {
        return CoroutinesRoom.a(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // No parameters; it removes every Message row.
                SupportSQLiteStatement _stmt = MessageDaoImpl.this.__preparedStmtOfDeleteAll.a();
                MessageDaoImpl.this.__db.c();
                Unit result;
                try {
                    _stmt.executeUpdateDelete();
                    MessageDaoImpl.this.__db.i();
                    result = Unit.a;
                } catch (Throwable e) {
                    MessageDaoImpl.this.__db.d();
                    MessageDaoImpl.this.__preparedStmtOfDeleteAll.a(_stmt);
                    throw e;
                }
                MessageDaoImpl.this.__db.d();
                // hand the shared statement back
                SharedSQLiteStatement shared = MessageDaoImpl.this.__preparedStmtOfDeleteAll;
                if (_stmt == shared.c) {
                    shared.a.set(false);
                }
                return result;
            }
        }, $completion);
    }

    public MessageDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // Each adapter is built once per DAO and reused by every insert or update call.
        this.__insertionAdapterOfMessage2 = new EntityInsertionAdapter<Message2>(__db) {
            @Override
            public String c() {
                // nullif turns an id of 0 into NULL, so an unsaved Message2 with id 0 is not
                // stored with 0 as its key. OR ABORT makes a constraint violation fail the insert.
                return "INSERT OR ABORT INTO `Message` (`msgId`,`address`,`date`,`text`,`type`,`bookmarked`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void a(SupportSQLiteStatement statement, Message2 value) {
                statement.bindLong(1, value.msgId);
                if (value.address == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.address);
                }

                if (value.date == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.date);
                }

                if (value.text == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.text);
                }

                statement.bindLong(5, (long) value.type);
                // true is stored as 1 and false as 0. Reads treat any non-zero value as true.
                statement.bindLong(6, value.bookmarked ? 1L : 0L);
                statement.bindLong(7, (long) value.id);
            }
        };
        this.__updateAdapterOfMessage2 = new EntityDeletionOrUpdateAdapter<Message2>(__db) {
            @Override
            public String c() {
                // id appears twice. Both slots get value.id, so the row keeps its key and a row
                // whose id is not in the table changes nothing.
                return "UPDATE OR ABORT `Message` SET `msgId` = ?,`address` = ?,`date` = ?,`text` = ?,`type` = ?,`bookmarked` = ?,`id` = ? WHERE `id` = ?";
            }

            @Override
            public void a(SupportSQLiteStatement statement, Message2 value) {
                statement.bindLong(1, value.msgId);
                if (value.address == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.address);
                }

                if (value.date == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.date);
                }

                if (value.text == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.text);
                }

                statement.bindLong(5, (long) value.type);
                statement.bindLong(6, value.bookmarked ? 1L : 0L);
                statement.bindLong(7, (long) value.id);
                // The WHERE parameter uses the same value.id as slot 7.
                statement.bindLong(8, (long) value.id);
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String c() {
                return "DELETE FROM Message WHERE id=?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String c() {
                return "DELETE FROM Message";
            }
        };
    }
}
