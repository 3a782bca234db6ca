/*
 * Robolectric tests of theme choice. Picking a theme on the themes screen stores its number under
 * "THEME" in SettingsStore.prefs, then recreates MainActivity in the matching style with the
 * themes screen still shown. The second test writes each stored number straight into the
 * "settings" preferences and checks that a newly built MainActivity and WizardActivity both apply
 * the same style, with 255 resolved by the system night qualifier.
 */
package ru.solnorix.vdv.ui.main.settings.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.logger.SettingsStore;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.main.ListsHost;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.main.settings.SettingsHost;
import ru.solnorix.vdv.ui.wizard.WizardActivity;

@RunWith(RobolectricTestRunner.class)
public class ThemesFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void chosenThemeIsStoredAndTheScreenRecreatedInIt() {
        MainActivity first = SettingsHost.openSettings();
        ThemesFragment screen = (ThemesFragment) SettingsHost.click(R.id.itemThemes);
        // rbNone is checked while no theme is stored.
        assertTrue(this.<RadioButton>view(R.id.rbNone).isChecked());

        // the label picks the theme
        SettingsHost.click(R.id.themeDark);
        // A click on the themeDark label stores 2 at once, before the recreation.
        assertEquals(2, SettingsStore.prefs.getInt("THEME", 0));
        // The pause lets recreation finish; SettingsHost.activity then returns a new instance, as
        // assertNotSame confirms.
        AppHost.waitFor(300, () -> false);
        MainActivity dark = SettingsHost.activity();
        assertNotSame(first, dark);
        assertEquals(R.style.DarkTheme, (int) shadowOf(dark).callGetThemeResId());
        assertTrue(ListsHost.current(dark) instanceof ThemesFragment);
        assertTrue(this.<RadioButton>view(R.id.rbDark).isChecked());

        // so does its radio button
        SettingsHost.click(R.id.rbGreyTheme);
        AppHost.waitFor(300, () -> false);
        assertEquals(3, SettingsStore.prefs.getInt("THEME", 0));
        assertEquals(R.style.GreyTheme, (int) shadowOf(SettingsHost.activity()).callGetThemeResId());
        assertTrue(this.<RadioButton>view(R.id.rbGreyTheme).isChecked());
        // The earlier dark button is unchecked, so only one theme button stays checked.
        assertTrue(!this.<RadioButton>view(R.id.rbDark).isChecked());
    }

    @Test
    public void mainAndWelcomeScreensOpenInTheStoredTheme() {
        AppHost.service();
        // MainActivity.setUp runs once before any activity is built in the loop.
        MainActivity.setUp(AppHost.app());
        int[][] choices = {{1, R.style.LightTheme}, {2, R.style.DarkTheme}, {3, R.style.GreyTheme},
                {4, R.style.DarkerGreyTheme}};
        for (int[] choice : choices) {
            assertOpenIn(choice[0], choice[1]);
        }
        // no choice follows the system night mode
        RuntimeEnvironment.setQualifiers("+night");
        // Stored 255 with "+night" gives DarkTheme, and with "+notnight" gives LightTheme.
        assertOpenIn(255, R.style.DarkTheme);
        RuntimeEnvironment.setQualifiers("+notnight");
        assertOpenIn(255, R.style.LightTheme);
    }

    private static void assertOpenIn(int stored, int style) {
        // WIZARD_SHOWN is set so that MainActivity opens normally; the "THEME n" message names the
        // stored value that failed.
        AppHost.app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("THEME", stored)
                .putBoolean("WIZARD_SHOWN", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        assertEquals("THEME " + stored, style, (int) shadowOf(main).callGetThemeResId());
        assertEquals("THEME " + stored, style, (int) shadowOf(wizard).callGetThemeResId());
    }

    /**
     * An unchecked cast to whatever view type the caller expects; a wrong type fails with
     * ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    private <T> T view(int id) {
        return (T) SettingsHost.activity().findViewById(id);
    }
}
