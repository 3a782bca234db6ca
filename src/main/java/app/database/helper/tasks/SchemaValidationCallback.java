package app.database.helper.tasks;

import d.s.u;

import java.util.HashMap;
import java.util.HashSet;

import ru.solnorix.vdv.helper.database.Database_Impl;

/**
 * Compares the open database's Message and Visitor tables with the column sets built here and
 * reports the first table that differs.
 */
public class SchemaValidationCallback extends u.a {
    public final Database_Impl database;

    public SchemaValidationCallback(final Database_Impl database, final int version) {
        super(version);
        this.database = database;
    }

    @Override
    public u.b a(final d.v.a.b db) {
        // Capacity 7 matches the seven Message columns put below. The Visitor map uses 5 for the
        // same reason.
        HashMap<String, d.s.c0.b.a> columns = new HashMap<>(7);
        columns.put("msgId", new d.s.c0.b.a("msgId", "INTEGER", true, 0, null, 1));
        columns.put("address", new d.s.c0.b.a("address", "TEXT", true, 0, null, 1));
        columns.put("date", new d.s.c0.b.a("date", "TEXT", true, 0, null, 1));
        columns.put("text", new d.s.c0.b.a("text", "TEXT", true, 0, null, 1));
        columns.put("type", new d.s.c0.b.a("type", "INTEGER", true, 0, null, 1));
        columns.put("bookmarked", new d.s.c0.b.a("bookmarked", "INTEGER", true, 0, null, 1));
        columns.put("id", new d.s.c0.b.a("id", "INTEGER", true, 1, null, 1));
        HashSet<d.s.c0.b.b_2> foreignKeys = new HashSet<>(0);
        HashSet<d.s.c0.b.d_2> indices = new HashSet<>(0);
        d.s.c0.b infoMessage = new d.s.c0.b("Message", columns, foreignKeys, indices);
        d.s.c0.b existingMessage = d.s.c0.b.a(db, "Message");
        // A Message mismatch returns at once, so Visitor is not checked in that case. The text
        // holds both the expected and the found description.
        if (!infoMessage.equals(existingMessage)) {
            return new u.b(false, "Message(ru.solnorix.vdv.helper.database.Entities.Message).\n"
                    + " Expected:\n" + infoMessage + "\n"
                    + " Found:\n" + existingMessage);
        }
        HashMap<String, d.s.c0.b.a> _columnsVisitor = new HashMap<String, d.s.c0.b.a>(5);
        // These names must stay in step with the columns VisitorDao_Impl binds and reads. If the
        // table's columns differ from the set built here, the comparison fails.
        _columnsVisitor.put("address", new d.s.c0.b.a("address", "TEXT", true, 0, null, 1));
        _columnsVisitor.put("date", new d.s.c0.b.a("date", "TEXT", true, 0, null, 1));
        _columnsVisitor.put("type", new d.s.c0.b.a("type", "INTEGER", true, 0, null, 1));
        _columnsVisitor.put("name", new d.s.c0.b.a("name", "TEXT", true, 0, null, 1));
        _columnsVisitor.put("id", new d.s.c0.b.a("id", "INTEGER", true, 1, null, 1));
        final HashSet<d.s.c0.b.b_2> _foreignKeysVisitor = new HashSet<d.s.c0.b.b_2>(0);
        final HashSet<d.s.c0.b.d_2> _indicesVisitor = new HashSet<d.s.c0.b.d_2>(0);
        final d.s.c0.b _infoVisitor = new d.s.c0.b("Visitor", _columnsVisitor, _foreignKeysVisitor, _indicesVisitor);
        final d.s.c0.b _existingVisitor = d.s.c0.b.a(db, "Visitor");
        if (!_infoVisitor.equals(_existingVisitor)) {
            return new u.b(false, "Visitor(ru.solnorix.vdv.helper.database.Entities.Visitor).\n"
                    + " Expected:\n" + _infoVisitor + "\n"
                    + " Found:\n" + _existingVisitor);
        }
        // Reached only when both tables compare equal.
        return new u.b(true, null);
    }
}
