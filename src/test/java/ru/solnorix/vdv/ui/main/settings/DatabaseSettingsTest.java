/*
 * Tests the delete-all buttons of the database screen in Settings. setUp opens MainActivity on
 * Settings through ListsHost and enters the database item. Each test fills a store, presses its
 * button and confirms through ListsHost.answer. visitors() checks the Visitor table with a raw
 * count, and recordings are checked by listing FsHelper.recordsDir.
 */
package ru.solnorix.vdv.ui.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.audiocall.state.Session;
import app.database.helper.tasks.DatabaseHolder;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.helper.FsHelper;
import ru.solnorix.vdv.ui.main.ListsHost;
import ru.solnorix.vdv.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DatabaseSettingsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        MainActivity.setUp(AppHost.app());
        activity = ListsHost.start(R.id.nav_settings);
        activity.findViewById(R.id.itemDatabase).performClick();
        // Short pause so the database screen is showing before a test clicks its buttons.
        AppHost.waitFor(100, () -> false);
    }

    private static int visitors() {
        try (Cursor c = DatabaseHolder.sDatabase.getOpenHelper().getReadableDatabase().query("SELECT COUNT(*) FROM Visitor")) {
            // COUNT(*) returns a single row, and the cursor must be moved onto it before getInt.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void deletesAllVisitorsAfterConfirmation() {
        // Two visitor notifications should give two rows; they are written asynchronously, so the
        // test polls.
        AppHost.service().notifyVisitor(0, new Session());
        AppHost.service().notifyVisitor(2, new Session());
        assertTrue(AppHost.waitFor(5000, () -> visitors() == 2));
        activity.findViewById(R.id.btDeleteAllVisitors).performClick();
        ListsHost.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(5000, () -> visitors() == 0));
    }

    @Test
    public void deletesAllRecordingsAfterConfirmation() throws Exception {
        for (String name : new String[] {"a.wav", "b.wav"}) {
            // Empty files are enough, since the button is checked only by the directory ending up
            // empty.
            new File(FsHelper.recordsDir, name).createNewFile();
        }
        activity.findViewById(R.id.btDeleteAllDialogs).performClick();
        ListsHost.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new File(FsHelper.recordsDir).list().length);
    }
}
