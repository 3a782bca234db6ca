/*
 * Robolectric tests of the message lists on MainActivity. Messages either arrive from the intercom
 * server over a live connection, or store() inserts them straight into the database. The tests
 * then check the Home list (rvMessages) and the Bookmarks list (rvBookmarks) as messages are
 * listed, bookmarked, deleted and scrolled. setUp resets AppHost and registers server 1 with the
 * port of a fresh server, so tests that need rows before the activity opens call store() first and
 * start() after. The helpers act the way a user does: toolbar navigation, long-press context
 * menus, alert buttons and touch swipes, while count() reads the Message table directly.
 */
package ru.solnorix.vdv.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.Charset;
import java.time.Duration;

import app.database.helper.tasks.DatabaseHolder;
import app.database.helper.tasks.InsertMessageJob;
import app.database.helper.tasks.Message2;
import app.ui.lists.MessageAdapter;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import intercom.IntercomStandIn;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.custom_views.MessageView;
import ru.solnorix.vdv.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private IntercomStandIn server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs first so that state left by a previous test does not carry into this one.
        AppHost.reset();
        server = new IntercomStandIn(0, "12345", "secret");
        // Marks the welcome screen as seen so MainActivity opens on Home; commit() writes
        // synchronously, before the activity reads it.
        AppHost.server1(server.getPort(), "secret").putBoolean("WIZARD_SHOWN", true).commit();
        AppHost.service();
        MainActivity.setUp(AppHost.app());
    }

    /**
     * Kept out of setUp so a test can store rows first and have the list load them when the screen
     * opens.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void receivedMessageIsListedOnceBookmarkedAndDeleted() throws Exception {
        start();
        // A non-null callState shows the activity is bound to the service; the server switch is
        // clicked only after that.
        assertTrue(AppHost.waitFor(5000, () -> activity.helper.callState != null));
        activity.findViewById(R.id.switchServer1).performClick();
        // Connection index 0 is server 1, the one registered in setUp.
        assertTrue(AppHost.waitFor(10000, () -> AppHost.connected(0)));

        // 216 windows-1251 bytes: two parts
        String text = "Уважаемые жильцы! " + "Завтра с 10 до 14 отключат воду. ".repeat(6);
        // The returned id lets the same message be sent again under that id below.
        int id = server.sendText(text);
        RecyclerView home = activity.findViewById(R.id.rvMessages);
        assertTrue(AppHost.waitFor(10000, () -> home.getAdapter().getItemCount() == 1));
        server.sendText(text, id); // the intercom repeats it
        server.sendText("Второе");
        // The repeat must not add a row, so after two rows appear the test pauses 300 ms and
        // counts again. A waitFor whose condition is never true serves as a fixed pause.
        assertTrue(AppHost.waitFor(10000, () -> home.getAdapter().getItemCount() == 2));
        AppHost.waitFor(300, () -> false);
        assertEquals(2, home.getAdapter().getItemCount());
        // The list is newest first, so the second text sent is at position 0 and the long one at
        // position 1.
        MessageView newest = (MessageView) home.getLayoutManager().findViewByPosition(0);
        MessageView first = (MessageView) home.getLayoutManager().findViewByPosition(1);
        assertTrue(newest.getMessage().startsWith("Второе"));
        assertTrue(first.getMessage().startsWith(text));
        assertEquals("Server: Server 1", first.getAddress());
        // Date shown as year.month.day hour:minute, for example "2024.01.01 10:00".
        assertTrue(first.getDate().matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
        // the main screen is the bound client: no notification
        assertNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(3));

        // bookmark with the check box, then see it on Bookmarks
        first.bookmarkedBox.performClick();
        // The bookmark from the check box must reach the database before the Bookmarks list loads
        // it.
        navigate(R.id.nav_bookmarks);
        RecyclerView bookmarks = activity.findViewById(R.id.rvBookmarks);
        assertTrue(AppHost.waitFor(5000, () -> bookmarks.getAdapter().getItemCount() == 1));
        AppHost.waitFor(300, () -> false);
        // The 300 ms pause lets the list lay out its rows, so findViewByPosition does not return
        // null.
        MessageView bookmarked = (MessageView) bookmarks.getLayoutManager().findViewByPosition(0);
        assertTrue(bookmarked.getMessage().startsWith(text));

        // delete it from the context menu, confirmed
        contextMenu(bookmarked, 0);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Deleting from Bookmarks removes the message itself, so Home is left with only the other
        // message.
        assertTrue(AppHost.waitFor(5000, () -> bookmarks.getAdapter().getItemCount() == 0));
        navigate(R.id.nav_home);
        RecyclerView home2 = activity.findViewById(R.id.rvMessages);
        assertTrue(AppHost.waitFor(5000, () -> home2.getAdapter().getItemCount() == 1));
    }

    @Test
    public void scrollUpButtonCountsMessagesArrivingWhileScrolledDown() {
        // Message ids 1 to 20, so message 20 is the newest and is listed first.
        for (int i = 1; i <= 20; i++) {
            store("Сообщение " + i, i);
        }
        // Inserts run asynchronously on DatabaseHolder.SCOPE, so the test waits until the table
        // holds all 20 before opening the screen.
        assertTrue(AppHost.waitFor(5000, () -> count() == 20));
        start();
        RecyclerView home = activity.findViewById(R.id.rvMessages);
        assertTrue(AppHost.waitFor(5000, () -> home.getAdapter().getItemCount() == 20));
        // Scrolling to the last, oldest row moves away from the top, which shows the scroll-up
        // button.
        home.scrollToPosition(19);
        Button up = activity.findViewById(R.id.btUp);
        assertTrue(AppHost.waitFor(2000, () -> up.getVisibility() == View.VISIBLE));
        // Two messages stored while scrolled down must be counted on the button label as "New
        // messages: 2".
        store("Новое 1", 21);
        store("Новое 2", 22);
        assertTrue(AppHost.waitFor(5000, () -> up.getText().toString().equals("Scroll up\nNew messages: 2")));
        // The click returns to the top, which hides the button and drops the count from its label.
        up.performClick();
        assertTrue(AppHost.waitFor(2000, () -> up.getVisibility() == View.GONE));
        assertEquals("Scroll up", up.getText().toString());
    }

    @Test
    public void menuBookmarkIsRemovedOnBookmarksAndHomeDeletesAfterAsking() {
        store("Первое", 1);
        store("Второе", 2);
        start();
        RecyclerView home = activity.findViewById(R.id.rvMessages);
        MessageAdapter adapter = (MessageAdapter) home.getAdapter();
        assertTrue(AppHost.waitFor(5000, () -> adapter.getItemCount() == 2));
        // On Home, menu order 1 adds the row to bookmarks.
        contextMenu(home.getLayoutManager().findViewByPosition(0), 1); // add to bookmarks
        assertTrue(AppHost.waitFor(5000, () -> adapter.getItems().get(0).bookmarked));

        navigate(R.id.nav_bookmarks);
        RecyclerView bookmarks = activity.findViewById(R.id.rvBookmarks);
        assertTrue(AppHost.waitFor(5000, () -> bookmarks.getAdapter().getItemCount() == 1));
        // On Bookmarks, menu order 1 only removes the bookmark; the message stays on Home.
        contextMenu(bookmarks.getLayoutManager().findViewByPosition(0), 1); // delete from bookmarks
        assertTrue(AppHost.waitFor(5000, () -> bookmarks.getAdapter().getItemCount() == 0));

        navigate(R.id.nav_home);
        RecyclerView home2 = activity.findViewById(R.id.rvMessages);
        MessageAdapter adapter2 = (MessageAdapter) home2.getAdapter();
        assertTrue(AppHost.waitFor(5000, () -> adapter2.getItemCount() == 2 && !adapter2.getItems().get(0).bookmarked));
        // A swipe asks before it deletes, so Cancel (negative) leaves both rows in the table.
        swipe(home2, 0);
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, count());
        swipe(home2, 0);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(5000, () -> adapter2.getItemCount() == 1));
        // The swipe removed the newest row (msgId 2), so only msgId 1 is left.
        assertEquals(1L, adapter2.getItems().get(0).msgId);
        contextMenu(home2.getLayoutManager().findViewByPosition(0), 0); // delete, asks first
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(5000, () -> adapter2.getItemCount() == 0));
    }

    @Test
    public void deleteAllMessagesEmptiesTheTableOnlyAfterConfirmation() {
        store("Первое", 1);
        start();
        RecyclerView home = activity.findViewById(R.id.rvMessages);
        assertTrue(AppHost.waitFor(5000, () -> home.getAdapter().getItemCount() == 1));
        // The delete-all button is on the database screen, opened from Settings; the pause lets
        // that screen show before its button is clicked.
        navigate(R.id.nav_settings);
        activity.findViewById(R.id.itemDatabase).performClick();
        AppHost.waitFor(300, () -> false);
        activity.findViewById(R.id.btDeleteAllMessages).performClick();
        // Answering negative must keep the row; only the positive answer empties the table.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, count());
        activity.findViewById(R.id.btDeleteAllMessages).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(5000, () -> count() == 0));
    }

    /**
     * Stores text the way the app keeps received text: windows-1251 bytes in Base64 without
     * padding. The insert is launched on DatabaseHolder.SCOPE and returns at once, so callers poll
     * count().
     */
    private static void store(String text, long msgId) {
        Message2 message = new Message2(msgId, "Server 1", "2024.01.01 10:00",
                Base64.encodeToString(text.getBytes(Charset.forName("windows-1251")), Base64.NO_PADDING), 1, false);
        // From Java the Kotlin launch takes every argument explicitly; the lambda passes the
        // coroutine continuation on to InsertMessageJob.execute.
        BuildersKt.launch(DatabaseHolder.SCOPE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, c) -> new InsertMessageJob(message).execute(c));
    }

    /**
     * Counts rows with a raw query, apart from any adapter; try-with-resources closes the cursor.
     */
    private static int count() {
        try (Cursor c = DatabaseHolder.sDatabase.getOpenHelper().getReadableDatabase().query("SELECT id FROM Message")) {
            return c.getCount();
        }
    }

    /** Drags the row at this position across the list, as a finger does. */
    private static void swipe(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // Touches at the vertical middle of the row so every event stays inside it.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Ten moves 10 ms apart, each a tenth of the width further right: with a width of 320 the
        // x values are 42, 74 and so on up to 330.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        }
        // The finger lifts past the right edge, at x = 10 + width, 110 ms after it went down.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10 + list.getWidth(), y, 0));
        // Idling the main looper for one second runs the posted swipe work, so the confirmation
        // dialog is showing when the caller looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void navigate(int id) {
        // Acts as if the toolbar menu item with this id were chosen; the pause gives the screen
        // time to change.
        activity.<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(id, 0);
        AppHost.waitFor(300, () -> false);
    }

    /** Long-presses the row and picks the context menu item of that order. */
    static void contextMenu(View row, int order) {
        // Asserts that the long press was handled, which opens the menu.
        assertTrue(row.performLongClick());
        AppHost.waitFor(200, () -> false);
        // The context menu is a platform AlertDialog with a list, and the order given is the list
        // position.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, order, 0);
        AppHost.waitFor(200, () -> false);
    }

    static void clickButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Screens show both appcompat and platform alert dialogs, so the button is fetched from
        // whichever kind is latest.
        View ok = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        ok.performClick();
        AppHost.waitFor(200, () -> false);
    }
}
