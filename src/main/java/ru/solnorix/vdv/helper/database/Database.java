package ru.solnorix.vdv.helper.database;

import app.database.helper.tasks.MessageDao;
import app.shared.base.helper.database.VisitorDao;

import d.s.t;

/**
 * Declares the two DAO accessors. Database_Impl creates the instances lazily.
 */
public abstract class Database extends t {
    public abstract MessageDao getVisitDao();

    public abstract VisitorDao getSettingDao();
}
