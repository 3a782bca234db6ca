package ru.solnorix.vdv.ui.main;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;

/** Test glue of the list screens: opens a screen from the toolbar, picks context menu items, answers dialogs. */
public final class ListsHost {
    private ListsHost() {}

    /** Starts MainActivity bound to the service and opens a screen from its toolbar menu. */
    public static MainActivity start(int destination) {
        AppHost.service();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, destination);
        return activity;
    }

    public static void show(MainActivity activity, int destination) {
        activity.<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(destination, 0);
        AppHost.waitFor(100, () -> false);
    }

    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Long-presses a row and taps the context menu item with this title. */
    public static void pickFromMenu(View row, String title) {
        row.performLongClick();
        AppHost.waitFor(100, () -> false);
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(null, i, 0);
                AppHost.waitFor(100, () -> false);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    public static void answer(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        AppHost.waitFor(100, () -> false);
    }
}
