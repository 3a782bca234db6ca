/*
 * Room consults this delegate when it opens the database. onValidateSchema builds the expected
 * layout of the Message table and compares it with what TableInfo.read finds on disk. It then does
 * the same for the Visitor table. The first mismatch returns a failed result carrying both
 * descriptions, and Visitor is not checked if Message already fails. Subclasses supply the
 * delegate's remaining steps and can reach the database through the stored field.
 */
package app.database.helper.tasks;

import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;

import ru.solnorix.vdv.helper.database.Database_Impl;

/**
 * Compares the open database's Message and Visitor tables with the column sets built here and
 * reports the first table that differs. Database_Impl supplies the create, drop and open steps.
 */
public abstract class SchemaValidationCallback extends RoomOpenHelper.Delegate {
    /**
     * Kept for subclasses. Validation itself only uses the db argument.
     */
    public final Database_Impl database;

    public SchemaValidationCallback(final Database_Impl database, final int version) {
        // Room's delegate uses this version when it checks which schema the file holds.
        super(version);
        this.database = database;
    }

    @Override
    public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Column arguments are name, type, notNull, primary key position, default value and where
        // the column was defined. Every column is NOT NULL. Only id has primary key position 1,
        // which makes it the single-column primary key.
        HashMap<String, TableInfo.Column> columns = new HashMap<>(7);
        columns.put("msgId", new TableInfo.Column("msgId", "INTEGER", true, 0, null, 1));
        columns.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
        columns.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, 1));
        columns.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, 1));
        columns.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        columns.put("bookmarked", new TableInfo.Column("bookmarked", "INTEGER", true, 0, null, 1));
        columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        // Empty sets mean the table on disk must have no foreign keys and no indices. Any extra
        // index makes the comparison fail.
        HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
        HashSet<TableInfo.Index> indices = new HashSet<>(0);
        TableInfo infoMessage = new TableInfo("Message", columns, foreignKeys, indices);
        TableInfo existingMessage = TableInfo.read(db, "Message");
        // TableInfo equality covers the table name, columns, foreign keys and indices. For
        // example, a text column stored as nullable, or an id that is not the key, fails here.
        if (!infoMessage.equals(existingMessage)) {
            return new RoomOpenHelper.ValidationResult(false, "Message(ru.solnorix.vdv.helper.database.Entities.Message).\n"
                    + " Expected:\n" + infoMessage + "\n"
                    + " Found:\n" + existingMessage);
        }
        HashMap<String, TableInfo.Column> _columnsVisitor = new HashMap<String, TableInfo.Column>(5);
        _columnsVisitor.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
        _columnsVisitor.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, 1));
        _columnsVisitor.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsVisitor.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        // As in Message, id is the only primary key column.
        _columnsVisitor.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVisitor = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVisitor = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVisitor = new TableInfo("Visitor", _columnsVisitor, _foreignKeysVisitor, _indicesVisitor);
        final TableInfo _existingVisitor = TableInfo.read(db, "Visitor");
        if (!_infoVisitor.equals(_existingVisitor)) {
            return new RoomOpenHelper.ValidationResult(false, "Visitor(ru.solnorix.vdv.helper.database.Entities.Visitor).\n"
                    + " Expected:\n" + _infoVisitor + "\n"
                    + " Found:\n" + _existingVisitor);
        }
        // Both tables matched, so no error message is needed.
        return new RoomOpenHelper.ValidationResult(true, null);
    }
}
