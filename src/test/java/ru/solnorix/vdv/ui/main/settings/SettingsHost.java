package ru.solnorix.vdv.ui.main.settings;

import android.content.Context;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.main.ListsHost;
import ru.solnorix.vdv.ui.main.MainActivity;

/** Test glue of the settings screens: MainActivity kept by its controller (screens recreate it), items clicked. */
public final class SettingsHost {
    public static ActivityController<MainActivity> controller;

    private SettingsHost() {}

    /** Starts MainActivity (welcome screen already seen) bound to the service, on Home. */
    public static MainActivity start() {
        AppHost.service();
        AppHost.app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("WIZARD_SHOWN", true).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor(5000, () -> controller.get().helper.callState != null);
        return controller.get();
    }

    /** Starts MainActivity and opens Settings from the toolbar. */
    public static MainActivity openSettings() {
        start();
        ListsHost.show(controller.get(), R.id.nav_settings);
        return controller.get();
    }

    /** The activity now shown (a recreated one after a theme or language change). */
    public static MainActivity activity() {
        return controller.get();
    }

    /** Clicks a view of the shown screen and returns the screen shown then. */
    public static Fragment click(int id) {
        ListsHost.current(activity()).requireView().findViewById(id).performClick();
        AppHost.waitFor(100, () -> false);
        return ListsHost.current(activity());
    }
}
