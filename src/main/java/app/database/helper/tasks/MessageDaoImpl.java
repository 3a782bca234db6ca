/*
 * Stores and reads Message rows through Room, with each method turning a Message2 object into a
 * SQL statement or a cursor row back into a Message2. Writes (insert, update, deleteById,
 * deleteAll) suspend through CoroutinesRoom.execute, and each opens its own transaction, which
 * commits only when the statement finishes without throwing. getById and getByMsgId return a
 * single Message2, or null when nothing matches. getAll and getBookmarked return LiveData that
 * reruns its query whenever the Message table changes. All four readers map rows the same way, and
 * every method works through the one database and the adapters and statements the constructor
 * builds.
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

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class MessageDaoImpl implements MessageDao {
    /**
     * Every method runs against this database, and the constructor builds the adapters and shared
     * statements on it.
     */
    public final RoomDatabase __db;
    /**
     * Holds the INSERT SQL and its binder, and is reused by every insert call.
     */
    public final EntityInsertionAdapter<Message2> __insertionAdapterOfMessage2;
    /**
     * Holds the UPDATE SQL keyed on id, and is used only by update.
     */
    public final EntityDeletionOrUpdateAdapter<Message2> __updateAdapterOfMessage2;
    /**
     * A compiled statement shared between deleteById calls; each acquire in that method is paired
     * with a release in its finally block.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteById;
    /**
     * Shared the same way by deleteAll, whose normal path and catch path both release it.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    @Override
    public Object insert(final Message2 msg, Continuation<? super Unit> $completion) throws Exception {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // beginTransaction() comes before try and endTransaction() sits in finally, so it
                // follows even when the insert throws. setTransactionSuccessful() is reached only
                // after a successful insert.
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    MessageDaoImpl.this.__insertionAdapterOfMessage2.insert(msg);
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object update(final Message2 msg, Continuation<? super Unit> $completion) throws Exception {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // Same order as insert: setTransactionSuccessful() only on success, endTransaction() always.
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    MessageDaoImpl.this.__updateAdapterOfMessage2.handle(msg);
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MessageDaoImpl.this.__db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object getById(final int id, Continuation<? super Message2> $completion) throws Exception {
        // The query is taken from Room's pool and bound before execute runs. For example, id 5 is
        // bound as 5L to the single placeholder.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Message WHERE id=?", 1);
        _statement.bindLong(1, (long) id);
        // false means the read runs without a transaction.
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Message2>() {
            @Override
            public Message2 call() {
                Message2 _result = null;
                // The cursor opens outside the try, and the finally block closes it and releases
                // the statement even when a column lookup throws.
                Cursor _cursor = DBUtil.query(MessageDaoImpl.this.__db, _statement, false, (CancellationSignal) null);
                try {
                    // Columns are found by name, so their order in the table doesn't matter; a
                    // missing column makes the lookup throw IllegalArgumentException.
                    int _cursorIndexOfMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "msgId");
                    int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
                    int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    int _cursorIndexOfBookmarked = CursorUtil.getColumnIndexOrThrow(_cursor, "bookmarked");
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    // Only the first row is read; with no match, _result stays null and the caller
                    // gets null.
                    if (_cursor.moveToFirst()) {
                        long msgId = _cursor.getLong(_cursorIndexOfMsgId);
                        String address;
                        // A NULL column stays null and is not turned into an empty string.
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
                        // Any nonzero stored value reads as true, so 1 gives true and 0 gives
                        // false.
                        boolean bookmarked = _cursor.getInt(_cursorIndexOfBookmarked) != 0;
                        _result = new Message2(msgId, address, date, text, type, bookmarked);
                        // id is not a constructor argument, so it is set after the object is
                        // built.
                        _result.id = _cursor.getInt(_cursorIndexOfId);
                    }
                } finally {
                    _cursor.close();
                    // Returns the query to Room's pool, so this object must not be touched after
                    // this point.
                    _statement.release();
                }

                return _result;
            }
        }, $completion);
    }

    @Override
    public Object getByMsgId(final long msgId, Continuation<? super Message2> $completion) throws Exception {
        // Maps rows exactly as getById does but filters on msgId. If several rows share a msgId,
        // moveToFirst takes whichever row comes first, because the query sets no order.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Message WHERE msgId=?", 1);
        _statement.bindLong(1, msgId);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Message2>() {
            @Override
            public Message2 call() {
                Message2 _result = null;
                Cursor _cursor = DBUtil.query(MessageDaoImpl.this.__db, _statement, false, (CancellationSignal) null);
                try {
                    int _cursorIndexOfMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "msgId");
                    int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
                    int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    int _cursorIndexOfBookmarked = CursorUtil.getColumnIndexOrThrow(_cursor, "bookmarked");
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    if (_cursor.moveToFirst()) {
                        // This local shadows the parameter and holds the stored column value.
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
                    _statement.release();
                }

                return _result;
            }
        }, $completion);
    }

    @Override
    public LiveData<List<Message2>> getAll() {
        // The statement takes no arguments and is rerun on every refresh of the LiveData, so it is
        // released only in finalize and not after each query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Message ORDER BY id DESC", 0);
        // call() reruns whenever the invalidation tracker reports a change to the Message table
        // while the LiveData is observed; false means no transaction.
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"Message"}, false, new Callable<List<Message2>>() {
            @Override
            public List<Message2> call() {
                Cursor _cursor = DBUtil.query(MessageDaoImpl.this.__db, _statement, false, (CancellationSignal) null);

                List<Message2> _result;
                try {
                    int _cursorIndexOfMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "msgId");
                    int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
                    int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    int _cursorIndexOfBookmarked = CursorUtil.getColumnIndexOrThrow(_cursor, "bookmarked");
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    // getCount presizes the list, and an empty table yields an empty list, never
                    // null.
                    _result = new ArrayList<>(_cursor.getCount());

                    // Rows come newest id first, for example ids 9, 4 and 2 are added in that
                    // order.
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
                    // Only the cursor is closed here; the statement stays open for the next
                    // refresh.
                    _cursor.close();
                }

                return _result;
            }

            @Override
            public void finalize() {
                // Returns the query to Room's pool once the garbage collector finalizes the
                // callable.
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<Message2>> getBookmarked() {
        // Matches the 1L that both adapters bind for a true bookmarked value.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Message WHERE bookmarked = 1 ORDER BY id DESC", 0);
        // Watches the whole Message table as getAll does, so any change to Message reruns this
        // query, including changes to rows that aren't bookmarked.
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"Message"}, false, new Callable<List<Message2>>() {
            @Override
            public List<Message2> call() {
                Cursor _cursor = DBUtil.query(MessageDaoImpl.this.__db, _statement, false, (CancellationSignal) null);

                List<Message2> _result;
                try {
                    int _cursorIndexOfMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "msgId");
                    int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
                    int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    int _cursorIndexOfBookmarked = CursorUtil.getColumnIndexOrThrow(_cursor, "bookmarked");
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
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

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Object deleteById(final int id, Continuation<? super Unit> $completion) throws Exception {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // The shared statement is taken and bound before beginTransaction(), so a failure
                // here happens outside the transaction.
                SupportSQLiteStatement _stmt = MessageDaoImpl.this.__preparedStmtOfDeleteById.acquire();
                // id is widened to long for the single placeholder; an id that matches no row
                // deletes nothing and raises no error.
                _stmt.bindLong(1, (long) id);
                MessageDaoImpl.this.__db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // The transaction ends before the statement is released, on both the success
                    // path and the failure path.
                    MessageDaoImpl.this.__db.endTransaction();
                    // hand the shared statement back
                    MessageDaoImpl.this.__preparedStmtOfDeleteById.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteAll(Continuation<? super Unit> $completion) throws Exception {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // The statement has no placeholders, so nothing is bound before the transaction
                // starts.
                SupportSQLiteStatement _stmt = MessageDaoImpl.this.__preparedStmtOfDeleteAll.acquire();
                MessageDaoImpl.this.__db.beginTransaction();
                Unit result;
                try {
                    _stmt.executeUpdateDelete();
                    MessageDaoImpl.this.__db.setTransactionSuccessful();
                    result = Unit.INSTANCE;
                } catch (Throwable e) {
                    MessageDaoImpl.this.__db.endTransaction();
                    MessageDaoImpl.this.__preparedStmtOfDeleteAll.release(_stmt);
                    throw e;
                }
                // Reached only after the delete succeeded, so the transaction commits here.
                MessageDaoImpl.this.__db.endTransaction();
                // hand the shared statement back
                MessageDaoImpl.this.__preparedStmtOfDeleteAll.release(_stmt);
                return result;
            }
        }, $completion);
    }

    /**
     * The SQL for each helper comes from its createQuery override, and every DAO method depends on
     * these five fields being assigned here.
     */
    public MessageDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMessage2 = new EntityInsertionAdapter<Message2>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) stores NULL when the bound id is 0 and keeps any other value, so id
                // 0 becomes NULL and id 7 stays 7.
                return "INSERT OR ABORT INTO `Message` (`msgId`,`address`,`date`,`text`,`type`,`bookmarked`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Message2 value) {
                // Placeholder numbers must follow the column list: 1 msgId, 2 address, 3 date, 4
                // text, 5 type, 6 bookmarked, 7 id.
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
                // Booleans are stored as 1 or 0, which getBookmarked and the row mapping rely on.
                statement.bindLong(6, value.bookmarked ? 1L : 0L);
                statement.bindLong(7, (long) value.id);
            }
        };
        this.__updateAdapterOfMessage2 = new EntityDeletionOrUpdateAdapter<Message2>(__db) {
            @Override
            public String createQuery() {
                // Placeholder 7 sets id and placeholder 8 picks the row; both get value.id, so the
                // id column is written back with its own value.
                return "UPDATE OR ABORT `Message` SET `msgId` = ?,`address` = ?,`date` = ?,`text` = ?,`type` = ?,`bookmarked` = ?,`id` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Message2 value) {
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
                // The WHERE key, so an object whose id matches no row updates nothing.
                statement.bindLong(8, (long) value.id);
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Deletes at most the rows whose id equals the bound value.
                return "DELETE FROM Message WHERE id=?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every row of Message in one statement.
                return "DELETE FROM Message";
            }
        };
    }
}
