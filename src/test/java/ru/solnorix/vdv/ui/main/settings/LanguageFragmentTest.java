/*
 * Checks that choosing a language in Settings stores its code under LANG and recreates
 * MainActivity in that language, still on Settings. SettingsHost keeps the activity controller, so
 * SettingsHost.activity() returns the recreated instance while the english variable keeps the old
 * one.
 */
package ru.solnorix.vdv.ui.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.logger.SettingsStore;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.custom_views.SettingItemView;
import ru.solnorix.vdv.ui.main.ListsHost;
import ru.solnorix.vdv.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LanguageFragmentTest {

    @Test
    public void chosenLanguageIsStoredAndApplied() {
        MainActivity english = SettingsHost.openSettings();
        assertEquals("English", language().contentView.getText().toString());
        SettingsHost.click(R.id.itemLanguage);
        assertTrue(((RadioButton) english.findViewById(R.id.rbEnglish)).isChecked());

        SettingsHost.click(R.id.rbRussian);
        // The pause lets the activity be recreated before the stored value and the new views are
        // read.
        AppHost.waitFor(300, () -> false);
        assertEquals("ru", SettingsStore.prefs.getString("LANG", null));
        MainActivity russian = SettingsHost.activity();
        // The language change must give a new activity instance, not the same one relaunched.
        assertNotSame(english, russian);
        // back on Settings, now in Russian
        assertTrue(ListsHost.current(russian) instanceof SettingsFragment);
        assertEquals("Русский", language().contentView.getText().toString());
        assertEquals("Язык", language().titleView.getText().toString());

        SettingsHost.click(R.id.itemLanguage);
        SettingsHost.click(R.id.rbEnglish);
        AppHost.waitFor(300, () -> false);
        assertEquals("en", SettingsStore.prefs.getString("LANG", null));
        assertEquals("English", language().contentView.getText().toString());
    }

    /**
     * Looked up in the current activity on each call, since views held from before the change
     * belong to the old instance.
     */
    private static SettingItemView language() {
        return SettingsHost.activity().findViewById(R.id.itemLanguage);
    }
}
