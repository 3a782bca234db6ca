/*
 * Concrete Room database behind Database. createOpenHelper makes the SQLite helper whose callback
 * builds the Message and Visitor tables, checks the schema identity and forwards create, open and
 * destructive-migration events to every registered callback. The invalidation tracker watches both
 * tables, and clearAllTables empties them together. Each DAO is built lazily on first request and
 * then reused.
 */
package ru.solnorix.vdv.helper.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.database.helper.tasks.MessageDao;
import app.database.helper.tasks.MessageDaoImpl;
import app.database.helper.tasks.SchemaValidationCallback;
import app.shared.base.helper.database.VisitorDao;
import app.database.helper.tasks.VisitorDao_Impl;

import java.util.HashMap;
import java.util.Set;

public final class Database_Impl extends Database {

    /**
     * volatile is what makes the double-checked locking in the getters work: a thread that sees a
     * non-null DAO also sees it fully constructed.
     */
    public volatile MessageDao messageDao;
    public volatile VisitorDao visitorDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        SupportSQLiteOpenHelper.Callback openCallback = new RoomOpenHelper(config, new SchemaValidationCallback(this, 2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Every column is NOT NULL except the auto-incremented id, so inserts must supply
                // all the other values; IF NOT EXISTS makes a repeated call harmless.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`msgId` INTEGER NOT NULL, `address` TEXT NOT NULL, `date` TEXT NOT NULL, `text` TEXT NOT NULL, `type` INTEGER NOT NULL, `bookmarked` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `Visitor` (`address` TEXT NOT NULL, `date` TEXT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row with id 42. Its hash must equal the first
                // hash string passed to RoomOpenHelper below, which Room compares on open to
                // detect a schema mismatch.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a648f835a9f894d080e6f8446dd9d583')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Drops both data tables; the callbacks are notified afterwards, so they see the
                // emptied schema.
                db.execSQL("DROP TABLE IF EXISTS `Message`");
                db.execSQL("DROP TABLE IF EXISTS `Visitor`");
                // mCallbacks is null when no callbacks were registered on the builder.
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is set before the tracker starts and before the callbacks run, so both
                // work on the opened database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }
        }, "a648f835a9f894d080e6f8446dd9d583", "0ee564b81a54bdb40a3186b5d8608bb4");
        // The helper comes from the configured factory under config.name, with openCallback
        // handling create, upgrade and open.
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(openCallback).build());
    }

    /**
     * LiveData queries on Message or Visitor are refreshed when these tables change.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean that no shadow tables and no view-to-table links are tracked.
        return new InvalidationTracker(this, new HashMap<String, String>(0),
                new HashMap<String, Set<String>>(0), "Message", "Visitor");
    }

    @Override
    public void clearAllTables() {
        // Room's assertNotMainThread throws when this runs on the main thread, unless main-thread
        // queries were allowed on the builder.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so a failure rolls back and neither table is
            // left half cleared.
            beginTransaction();
            db.execSQL("DELETE FROM `Message`");
            db.execSQL("DELETE FROM `Visitor`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // This runs even after a failed delete. The FULL checkpoint moves write-ahead-log
            // pages into the database file, and VACUUM then shrinks that file. SQLite refuses
            // VACUUM inside a transaction, hence the check.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public MessageDao getMessageDao() {
        // Once the DAO exists, this fast path skips locking. The second null check inside the lock
        // stops two threads that both saw null from building two instances.
        if (this.messageDao != null) {
            return this.messageDao;
        } else {
            synchronized (this) {
                if (this.messageDao == null) {
                    this.messageDao = new MessageDaoImpl(this);
                }
                return this.messageDao;
            }
        }
    }

    @Override
    public VisitorDao getVisitorDao() {
        // Uses the same lazy, double-checked creation as getMessageDao.
        if (this.visitorDao != null) {
            return this.visitorDao;
        } else {
            synchronized (this) {
                if (this.visitorDao == null) {
                    this.visitorDao = new VisitorDao_Impl(this);
                }
                return this.visitorDao;
            }
        }
    }
}
