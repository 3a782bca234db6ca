/*
 * Room database with two DAO accessors, for messages and visitors; Database_Impl implements them.
 */
package ru.solnorix.vdv.helper.database;

import app.database.helper.tasks.MessageDao;
import app.shared.base.helper.database.VisitorDao;

import androidx.room.RoomDatabase;

public abstract class Database extends RoomDatabase {
    public abstract MessageDao getMessageDao();

    public abstract VisitorDao getVisitorDao();
}
