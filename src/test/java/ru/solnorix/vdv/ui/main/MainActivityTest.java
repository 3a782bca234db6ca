package ru.solnorix.vdv.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.database.helper.tasks.DatabaseHolder;
import app.logger.SettingsStore;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.helper.FsHelper;
import ru.solnorix.vdv.ui.main.home.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnHomeAndReachesEveryScreen() {
        AppHost.service();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(SettingsStore.prefs);
        assertNotNull(DatabaseHolder.sDatabase);
        assertNotNull(FsHelper.recordsDir);

        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragment);
        assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof HomeFragment);
        // bound as client 1: the service answers the registration with its state
        assertTrue(AppHost.waitFor(5000, () -> activity.helper.callState != null));

        int[] screens = {R.id.nav_visitors, R.id.nav_bookmarks, R.id.nav_dialogs, R.id.nav_contacts,
                R.id.nav_settings, R.id.nav_home};
        for (int id : screens) {
            activity.<androidx.appcompat.widget.Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(id, 0);
            AppHost.waitFor(200, () -> false);
            assertEquals(id, Navigation.findNavController(activity, R.id.navHostFragment).getCurrentDestination().getId());
        }
    }
}
