/*
 * Robolectric tests of the service settings screen, reached through the settings list's developer
 * item. They check that sleep time, wake-up interval and the muted player boxes are validated,
 * stored in SettingsStore and picked up by UdpForegroundService. The first test connects to an
 * IntercomStandIn with the home screen's server switch and saves settings, which stops the call
 * state machine. It then starts the machine again to read the new values from the service and
 * restores defaults. The second test walks sleep-time entries through their limit and fallback
 * cases and checks that the interval is converted between seconds and milliseconds.
 */
package ru.solnorix.vdv.ui.main.settings.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.logger.SettingsStore;
import intercom.IntercomStandIn;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.udp.UdpForegroundService;
import ru.solnorix.vdv.ui.main.ListsHost;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.main.settings.SettingsHost;

@RunWith(RobolectricTestRunner.class)
public class ServiceFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void savedSettingsReachTheRunningServiceAndDefaultsRestore() throws Exception {
        try (IntercomStandIn server = new IntercomStandIn(0, "12345", "secret")) {
            // server1 writes slot one with this server's port and password; commit stores it
            // before the activity starts.
            AppHost.server1(server.getPort(), "secret").commit();
            MainActivity activity = SettingsHost.start();
            UdpForegroundService service = AppHost.service();
            activity.findViewById(R.id.switchServer1).performClick();
            assertTrue(AppHost.waitFor(10000, () -> connected(service)));
            // 500 is the sleep time the service runs with under default settings.
            assertEquals(500, service.sleepTime);

            ServiceFragment screen = open(activity);
            // shown gives sleep time, wake-up interval, use muted player and pause muted player in
            // that order.
            assertEquals("500 -1 true true", shown(screen));
            // over 2000 ms is refused with the field's error
            screen.getSleepTimeField().setText("3000");
            SettingsHost.click(R.id.btSave);
            assertEquals(activity.getString(R.string.tvSleepTimeError), String.valueOf(screen.getSleepTimeField().getError()));
            // The refused save leaves the stored sleep time at 500 and the service still running.
            assertEquals(500, SettingsStore.load().sleepTime);
            assertTrue(service.callStateMachine.running);

            // save stores the rest and [4] ends the service's loop
            screen.getSleepTimeField().setText("700");
            // 30 seconds is stored as 30000 ms; clicking cbPauseMutedPlayer turns pause muted
            // player from true to false.
            screen.getWakeUpIntervalField().setText("30");
            SettingsHost.click(R.id.cbPauseMutedPlayer);
            SettingsHost.click(R.id.btSave);
            SettingsStore.Settings stored = SettingsStore.load();
            assertEquals("700 30000 true false", stored.sleepTime + " " + stored.wakeUpInterval + " "
                    + stored.useMutedPlayer + " " + stored.pauseMutedPlayer);
            // Waits up to 5 seconds for the state machine to stop.
            assertTrue(AppHost.waitFor(5000, () -> !service.callStateMachine.running));

            // started again (the server's switch), the service runs with them
            ListsHost.show(activity, R.id.nav_home);
            activity.findViewById(R.id.switchServer1).performClick();
            assertTrue(AppHost.waitFor(10000, () -> connected(service)));
            assertEquals(700, service.sleepTime);
            assertEquals(false, service.pauseMutedPlayer);

            // shown when the screen opens again; defaults restore and show 500 / -1 / on / on
            screen = open(activity);
            // The interval is shown back in seconds, so 30000 ms reads as 30.
            assertEquals("700 30 true false", shown(screen));
            SettingsHost.click(R.id.btDefaults);
            stored = SettingsStore.load();
            assertEquals("500 -1 true true", stored.sleepTime + " " + stored.wakeUpInterval + " "
                    + stored.useMutedPlayer + " " + stored.pauseMutedPlayer);
            assertEquals("500 -1 true true", shown(screen));
            // Restoring defaults also stops the running state machine.
            assertTrue(AppHost.waitFor(5000, () -> !service.callStateMachine.running));
        }
    }

    @Test
    public void sleepTimeUpTo2000IsTakenAndBlankOrTextMeans500() {
        MainActivity activity = SettingsHost.start();
        ServiceFragment screen = open(activity);
        // Pairs of typed and stored value: 2000 is kept, 2001 is stored as 2000, 0 is kept, and
        // blank or non-number text gives 500; the typed text is the failure message.
        String[][] entries = {{"2000", "2000"}, {"2001", "2000"}, {"0", "0"}, {"", "500"}, {"fast", "500"}};
        for (String[] entry : entries) {
            screen.getSleepTimeField().setText(entry[0]);
            SettingsHost.click(R.id.btSave);
            assertEquals(entry[0], Integer.parseInt(entry[1]), SettingsStore.load().sleepTime);
        }
        // the interval is typed in seconds and stored in milliseconds; none (-1) stays none
        screen = open(activity);
        assertEquals("500 -1 true true", shown(screen));
        screen.getWakeUpIntervalField().setText("45");
        SettingsHost.click(R.id.btSave);
        assertEquals(45000, SettingsStore.load().wakeUpInterval);
        assertEquals("500 45 true true", shown(open(activity)));
    }

    private static ServiceFragment open(MainActivity activity) {
        ListsHost.show(activity, R.id.nav_settings);
        SettingsHost.click(R.id.itemDeveloper);
        return (ServiceFragment) SettingsHost.click(R.id.itemServiceSettings);
    }

    private static String shown(ServiceFragment screen) {
        return screen.getSleepTimeField().getText() + " " + screen.getWakeUpIntervalField().getText() + " "
                + ((CheckBox) screen.requireView().findViewById(R.id.cbUseMutedPlayer)).isChecked() + " "
                + ((CheckBox) screen.requireView().findViewById(R.id.cbPauseMutedPlayer)).isChecked();
    }

    /**
     * Both the state machine's running flag and AppHost.connected for server 0 must hold.
     */
    private static boolean connected(UdpForegroundService service) {
        return service.callStateMachine.running && AppHost.connected(0);
    }
}
