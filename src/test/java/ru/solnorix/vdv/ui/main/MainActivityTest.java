/*
 * Drives MainActivity under Robolectric against the app's service, which AppHost.service() brings
 * up before each activity is built. One test checks that launching fills the settings, database
 * and records-folder statics, opens on Home, receives the service's call state, and that every
 * toolbar destination is reached with its own title. The other gives server 1 a wrong password
 * against an IntercomStandIn expecting "secret", then checks that switching it on ends in a
 * "Connection failed" toast and the switch turning itself off.
 */
package ru.solnorix.vdv.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.database.helper.tasks.DatabaseHolder;
import app.logger.SettingsStore;
import intercom.IntercomStandIn;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.helper.FsHelper;
import ru.solnorix.vdv.ui.main.home.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnHomeAndReachesEveryScreen() {
        AppHost.service();
        // setup() runs the activity through create, start and resume, so the three statics checked
        // next must be non-null once the activity is on screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(SettingsStore.prefs);
        assertNotNull(DatabaseHolder.sDatabase);
        assertNotNull(FsHelper.recordsDir);

        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragment);
        // Home is the nav graph's start screen, so it is the primary navigation fragment straight
        // after launch.
        assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof HomeFragment);
        // bound as client 1: the service answers the registration with its state
        assertTrue(AppHost.waitFor(5000, () -> activity.helper.callState != null));

        // screens and titles are parallel arrays: index i pairs a menu id with the title the
        // toolbar must then show. nav_home comes last, so the loop also checks the way back to
        // Home from Settings.
        int[] screens = {R.id.nav_visitors, R.id.nav_bookmarks, R.id.nav_dialogs, R.id.nav_contacts,
                R.id.nav_settings, R.id.nav_home};
        int[] titles = {R.string.title_visitors, R.string.title_bookmarks, R.string.title_dialogs,
                R.string.title_contacts, R.string.title_settings, R.string.title_home};
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < screens.length; i++) {
            toolbar.getMenu().performIdentifierAction(screens[i], 0);
            // The condition is never true, so this only lets up to 200 ms pass for the navigation
            // to settle; the result is ignored.
            AppHost.waitFor(200, () -> false);
            assertEquals(screens[i], Navigation.findNavController(activity, R.id.navHostFragment).getCurrentDestination().getId());
            assertEquals(activity.getString(titles[i]), toolbar.getTitle().toString());
        }
    }

    @Test
    public void aRefusedLoginOfTheOnlyServerIsShownAndItsSwitchGoesOff() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (IntercomStandIn server = new IntercomStandIn(0, "12345", "secret")) {
            AppHost.server1(server.getPort(), "wrong").putBoolean("WIZARD_SHOWN", true).commit();
            AppHost.service();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(AppHost.waitFor(5000, () -> activity.helper.callState != null));
            SwitchCompat switch1 = activity.findViewById(R.id.switchServer1);
            switch1.performClick();
            // The toast comes first, within 10 s; the switch then has 2 s more to turn off.
            assertTrue(AppHost.waitFor(10000, () -> "Connection failed".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(AppHost.waitFor(2000, () -> !switch1.isChecked()));
        }
    }
}
