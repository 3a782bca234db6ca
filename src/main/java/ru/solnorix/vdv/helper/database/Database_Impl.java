package ru.solnorix.vdv.helper.database;

import app.database.helper.tasks.MessageDao;
import app.database.helper.tasks.MessageDaoImpl;
import app.shared.base.helper.database.VisitorDao;
import app.database.helper.tasks.VisitorDao_Impl;

public final class Database_Impl extends Database {

    public volatile MessageDao visitDao;
    public volatile VisitorDao settingDao;


    /**
     * Double-checked locking creates each DAO at most once per database. The fields are volatile
     * so that the unlocked first check never sees a partly built object.
     */
    @Override
    public MessageDao getVisitDao() {
        if (this.visitDao != null) {
            return this.visitDao;
        } else {
            synchronized (this) {
                if (this.visitDao == null) {
                    this.visitDao = new MessageDaoImpl(this);
                }
                return this.visitDao;
            }
        }
    }

    @Override
    public VisitorDao getSettingDao() {
        if (this.settingDao != null) {
            return this.settingDao;
        } else {
            synchronized (this) {
                if (this.settingDao == null) {
                    this.settingDao = new VisitorDao_Impl(this);
                }
                return this.settingDao;
            }
        }
    }
}
