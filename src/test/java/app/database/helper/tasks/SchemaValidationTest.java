/*
 * Builds a version 1 database file by hand and opens it through DatabaseHolder, checking both
 * outcomes of that first open. The first run lays out a Message table with every column, and its
 * row must still be readable once the open completes. The second run drops the bookmarked column,
 * and the open must then fail with an IllegalStateException naming the Message entity. The helper
 * version1 always creates the Visitor table first, then runs the given statements and stamps user
 * version 1. The helper opens the file under the same name DatabaseHolder reads, so each case must
 * delete that file before rebuilding it.
 */
package app.database.helper.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.solnorix.vdv.AppHost;

/** Opening a version 1 database: MIGRATION_1_2 keeps it, SchemaValidationCallback checks its tables. */
@RunWith(RobolectricTestRunner.class)
public class SchemaValidationTest {
    private static final String VISITOR = "CREATE TABLE `Visitor` (`address` TEXT NOT NULL, `date` TEXT NOT NULL, "
            + "`type` INTEGER NOT NULL, `name` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)";

    @Test
    public void version1OpensWithItsRowsAndAWrongSchemaIsRejected() {
        Context app = AppHost.app();
        // The inserted row fills all seven columns in table order: msgId 1, address 'Server 1',
        // date, text 'AA', type 1, bookmarked 0, id 1.
        version1("CREATE TABLE `Message` (`msgId` INTEGER NOT NULL, `address` TEXT NOT NULL, `date` TEXT NOT NULL, "
                + "`text` TEXT NOT NULL, `type` INTEGER NOT NULL, `bookmarked` INTEGER NOT NULL, "
                + "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)",
                "INSERT INTO Message VALUES (1, 'Server 1', '2024.01.01 10:00', 'AA', 1, 0, 1)");
        // init alone does not fail, even for the broken schema in the second case; that failure is
        // expected only at getReadableDatabase.
        DatabaseHolder.init(app);
        try (Cursor c = DatabaseHolder.sDatabase.getOpenHelper().getReadableDatabase().query("SELECT address FROM Message")) {
            assertTrue(c.moveToFirst());
            assertEquals("Server 1", c.getString(0));
        }
        // Closed so that the file can be deleted and rebuilt for the second case.
        DatabaseHolder.sDatabase.close();

        // a Message table without the bookmarked column
        app.deleteDatabase("database");
        version1("CREATE TABLE `Message` (`msgId` INTEGER NOT NULL, `address` TEXT NOT NULL, `date` TEXT NOT NULL, "
                + "`text` TEXT NOT NULL, `type` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        DatabaseHolder.init(app);
        try {
            DatabaseHolder.sDatabase.getOpenHelper().getReadableDatabase();
            fail("wrong schema opened");
        } catch (IllegalStateException e) {
            // Passing the message as the assertion text means a different rejection shows its own
            // wording when the check fails.
            assertTrue(e.getMessage(), e.getMessage().contains("Message(ru.solnorix.vdv.helper.database.Entities.Message)"));
        }
    }

    private static void version1(String... statements) {
        java.io.File file = AppHost.app().getDatabasePath("database");
        // A fresh Robolectric application may not have its databases directory yet, and
        // openOrCreateDatabase would fail without it.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL(VISITOR);
        for (String sql : statements) {
            db.execSQL(sql);
        }
        // Stamping version 1 makes the next open treat the file as an older database rather than a
        // new one.
        db.setVersion(1);
        db.close();
    }
}
