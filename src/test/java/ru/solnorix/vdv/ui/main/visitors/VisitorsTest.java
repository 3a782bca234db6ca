/*
 * Robolectric tests of the visitors list. setUp records three visitors through the service's
 * notifyVisitor, one of each type, then opens the visitors list in MainActivity and waits until
 * the RecyclerView shows three rows. The tests read rows by position with the newest at the top,
 * check each row's text, icon and background, and drive the context menu and swipe dialogs for
 * rename and delete. swipe builds its touch events by hand and requires a new dialog to appear.
 */
package ru.solnorix.vdv.ui.main.visitors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.audiocall.state.Session;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.custom_views.VisitorView;
import ru.solnorix.vdv.ui.main.ListsHost;
import ru.solnorix.vdv.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class VisitorsTest {
    /**
     * Both fields are set in setUp and used by every test.
     */
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        MainActivity.setUp(AppHost.app());
        // the service records a visitor for each call: door opened (0), answered (1), missed (2)
        String[] servers = {"Gate", "Porch", "Yard"};
        for (int type = 0; type < 3; type++) {
            // Each Session carries only an alias, which the row shows as its address.
            Session session = new Session();
            session.alias = servers[type];
            AppHost.service().notifyVisitor(type, session);
        }
        activity = ListsHost.start(R.id.nav_visitors);
        list = activity.findViewById(R.id.rvVisitors);
        // Waits up to 5 seconds for all three rows to be laid out.
        assertTrue(AppHost.waitFor(5000, () -> list.getChildCount() == 3));
    }

    /**
     * List children are cast to VisitorView in display order, so position 0 is the top row.
     */
    private VisitorView row(int position) {
        return (VisitorView) list.getChildAt(position);
    }

    @Test
    public void showsVisitorsNewestFirstWithTheirType() {
        // The arrays follow display order, the reverse of insertion: Yard (type 2, missed) comes
        // first and Gate (type 0, door opened) last.
        int[] icons = {R.drawable.icon_missed_call_black, R.drawable.icon_call_black, R.drawable.icon_open_door_black};
        int[] backgrounds = {R.drawable.background_visitor_missed, R.drawable.background_visitor_door_not_opened,
                R.drawable.background_visitor_door_opened};
        String[] servers = {"Yard", "Porch", "Gate"};
        for (int i = 0; i < 3; i++) {
            assertEquals(servers[i], row(i).addressView.getText().toString());
            // Rows whose name was never set show the unknown string.
            assertEquals(activity.getString(R.string.unknown), row(i).nameView.getText().toString());
            assertEquals(icons[i], shadowOf(row(i).typeImage.getDrawable()).getCreatedFromResId());
            assertEquals(backgrounds[i], shadowOf(row(i).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void renamesAndDeletesFromTheMenuAndDeletesBySwipeAfterConfirmation() {
        // Renames row 1, Porch; the dialog's EditText is found by searching its view tree.
        ListsHost.pickFromMenu(row(1), activity.getString(R.string.context_visitors_setName));
        EditText name = editText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        name.setText("Postman");
        ListsHost.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(5000, () -> row(1).nameView.getText().toString().equals("Postman")));
        assertEquals("Porch", row(1).addressView.getText().toString());

        // Deletes row 0, Yard, so Porch moves to the top.
        ListsHost.pickFromMenu(row(0), activity.getString(R.string.delete));
        ListsHost.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(5000, () -> list.getChildCount() == 2));
        assertEquals("Porch", row(0).addressView.getText().toString());

        // a swipe asks first: cancel keeps the row, OK deletes it
        swipe(row(1));
        ListsHost.answer(DialogInterface.BUTTON_NEGATIVE);
        AppHost.waitFor(300, () -> false);
        assertEquals(2, list.getAdapter().getItemCount());
        swipe(row(1));
        ListsHost.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(5000, () -> list.getAdapter().getItemCount() == 1));
        assertEquals("Porch", row(0).addressView.getText().toString());
    }

    /**
     * Depth-first search that returns the first EditText under the view, or null if there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Remembers the latest dialog and presses at x=5 mid-row. It then moves right in 20 px steps
     * with event times rising by x and lifts at the list's right edge; for a width of 100, the
     * moves are at 20, 40, 60 and 80 and the lift at 100. Finally it runs the main looper for a
     * second so that posted work completes.
     */
    private void swipe(View row) {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int x = 20; x < list.getWidth(); x += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + list.getWidth(), MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A new dialog shows that the swipe reached the confirmation step.
        assertNotSame(before, ShadowDialog.getLatestDialog());
    }
}
