/*
 * Checks that the Contacts screen shows, for each configured server that has a phone, its alias
 * (or the server1 string when it has none) followed by its phone, and leaves out servers without a
 * phone.
 */
package ru.solnorix.vdv.ui.main.contacts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.logger.SettingsStore;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.main.ListsHost;
import ru.solnorix.vdv.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Test
    public void showsAliasAndPhoneOfEachConfiguredServerWithAPhone() {
        // Runs first so that SettingsStore.prefs exists before this test writes to it.
        MainActivity.setUp(AppHost.app());
        // slot 1 without alias, slot 2 with alias, slot 3 without phone
        SettingsStore.prefs.edit()
                .putString("IP", "127.0.0.1").putInt("PORT", 5000).putString("LOGIN", "12345")
                .putString("PASSWORD", "secret").putString("PHONE", "+7 900 000-00-01")
                .putString("IP2", "127.0.0.1").putInt("PORT2", 5001).putString("LOGIN2", "23456")
                .putString("PASSWORD2", "secret").putString("PHONE2", "+7 900 000-00-02").putString("ALIAS2", "Back gate")
                .putString("IP3", "127.0.0.1").putInt("PORT3", 5002).putString("LOGIN3", "34567")
                .putString("PASSWORD3", "secret").putString("ALIAS3", "Garage")
                .commit();
        MainActivity activity = ListsHost.start(R.id.nav_contacts);
        // Traced: slot 1 has no alias, so it shows the server1 string and its phone; slot 2 shows
        // "Back gate" and its phone; slot 3 has no phone and so no row. Each text ends with a
        // newline.
        assertEquals(activity.getString(R.string.server1) + "\n+7 900 000-00-01\nBack gate\n+7 900 000-00-02\n",
                AppHost.screenText(ListsHost.current(activity).requireView()));
    }
}
