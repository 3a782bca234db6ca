/*
 * Tests Home's per-server switches against IntercomStandIn servers. Each test writes connection
 * settings into the "settings" preferences, builds MainActivity and waits for the service's call
 * state. It then taps switches and checks the saved ENABLED flags, whether a service start was
 * requested, each slot's session state in the service's call state machine, and the switch thumb
 * colour. Setting keys use an empty suffix for server 1 and "2" or "3" for the other slots;
 * session slots count from 0.
 */
package ru.solnorix.vdv.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.navigation.Navigation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.audiocall.state.Session;
import intercom.IntercomStandIn;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.main.MainActivity;

/** Home's server switches (job 4) against the intercom stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeServerSwitchTest {
    /**
     * Accepts login 12345 with password secret, as configure() writes; tearDown closes it.
     */
    private IntercomStandIn server;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        server = new IntercomStandIn(0, "12345", "secret");
        prefs = AppHost.app().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Written before any activity is built, so every test starts with it set.
        prefs.edit().putBoolean("WIZARD_SHOWN", true).commit();
        AppHost.service();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void switchingOnConnectsAndSwitchingOffDisconnects() throws Exception {
        // Opened only to get a port number for slot 2, then closed before the activity starts.
        IntercomStandIn silent = new IntercomStandIn(0, "54321", "secret");
        configure("", server.getPort());
        configure("2", silent.getPort());
        silent.close(); // server 2 never answers
        MainActivity activity = start();
        SwitchCompat switch1 = activity.findViewById(R.id.switchServer1);
        SwitchCompat switch2 = activity.findViewById(R.id.switchServer2);

        // on: saved enabled, the service started for that server, shown connected
        click(switch1);
        assertTrue(prefs.getBoolean("ENABLED", false));
        // SERVER_NUMBER counts from 0, like state(0), so 0 is server 1.
        assertEquals(0, shadowOf(AppHost.app()).peekNextStartedService().getIntExtra("SERVER_NUMBER", -1));
        assertTrue(AppHost.waitFor(10000, () -> state(0) == Session.State.CONNECTED
                && thumb(switch1) == color(R.color.server_switch_thumb_connected)));

        // on while the service runs: [2] to it, shown connecting while the intercom is silent
        click(switch2);
        assertTrue(prefs.getBoolean("ENABLED2", false));
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
        assertTrue(AppHost.waitFor(5000, () -> state(1) == Session.State.CONNECTING
                && thumb(switch2) == color(R.color.server_switch_thumb_connecting)));
        // the screen left and shown again keeps it on
        controller.pause().stop().restart().start().resume();
        assertTrue(AppHost.waitFor(2000, () -> switch2.isChecked()));
        assertTrue(prefs.getBoolean("ENABLED2", false));
        assertEquals(Session.State.CONNECTING, state(1));

        // off: saved disabled and [3] disconnects that server only
        click(switch1);
        assertFalse(prefs.getBoolean("ENABLED", true));
        assertTrue(AppHost.waitFor(5000, () -> state(0) == Session.State.NOT_ENABLED));
        // The state machine keeps running while server 2 is still enabled.
        assertTrue(AppHost.service().callStateMachine.running);
        // Runs the thumb updates queued on the main looper before the colour is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(color(R.color.server_switch_thumb_connected), thumb(switch1));
        click(switch2);
        assertFalse(prefs.getBoolean("ENABLED2", true));
        // Switching off the last enabled server makes the service stop itself.
        assertTrue(AppHost.waitFor(5000, () -> shadowOf(AppHost.service()).isStoppedBySelf()));
        assertFalse(switch1.isChecked() || switch2.isChecked());
    }

    @Test
    public void incompleteCredentialsTurnTheSwitchOffWithASnackbar() throws Exception {
        configure("", server.getPort());
        MainActivity activity = start();
        // The password is removed only after Home is built, so the row is still shown and the
        // check happens on the tap.
        prefs.edit().remove("PASSWORD").commit();
        SwitchCompat switch1 = activity.findViewById(R.id.switchServer1);
        click(switch1);
        assertFalse(switch1.isChecked());
        assertFalse(prefs.getBoolean("ENABLED", false));
        // No service start is requested for incomplete credentials.
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
        String text = activity.getString(R.string.invalid_credentials);
        assertTrue(AppHost.waitFor(2000, () -> AppHost.screenText(activity.getWindow().getDecorView()).contains(text)));
    }

    @Test
    public void rowsOfUnconfiguredServersAreRemovedAndAddFirstServerOpensConnectionSettings() throws Exception {
        // Only slot 2 is configured, so the rows for servers 1 and 3 are removed.
        configure("2", server.getPort());
        MainActivity activity = start();
        assertNull(activity.findViewById(R.id.server1));
        assertNotNull(activity.findViewById(R.id.server2));
        assertNull(activity.findViewById(R.id.server3));
        assertEquals(View.GONE, activity.findViewById(R.id.llAddFirstServer).getVisibility());

        // no server left: Home, shown again, offers to add the first one
        prefs.edit().remove("IP2").remove("PORT2").remove("LOGIN2").remove("PASSWORD2").commit();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Leaving Home and coming back rebuilds it, so it reads the changed settings again.
        toolbar.getMenu().performIdentifierAction(R.id.nav_contacts, 0);
        toolbar.getMenu().performIdentifierAction(R.id.nav_home, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.server2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llAddFirstServer).getVisibility());
        activity.findViewById(R.id.btAddFirstServer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_connection_settings,
                Navigation.findNavController(activity, R.id.navHostFragment).getCurrentDestination().getId());
    }

    private void configure(String slot, int port) {
        prefs.edit().putString("IP" + slot, "127.0.0.1").putInt("PORT" + slot, port)
                .putString("LOGIN" + slot, "12345").putString("PASSWORD" + slot, "secret").commit();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The activity is usable only once the service has answered with its call state.
        assertTrue(AppHost.waitFor(10000, () -> activity.helper.callState != null));
        return activity;
    }

    /** A tap, after the state messages already queued have been shown. */
    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
    }

    private static Session.State state(int slot) {
        Session session = AppHost.service().callStateMachine.servers[slot];
        // A null session means that slot has none yet, and this returns null instead of a state.
        return session == null ? null : session.state;
    }

    /** The thumb's colour for the switch's current state. */
    private static int thumb(SwitchCompat s) {
        // A switch without a thumb tint list reads as 0.
        return s.getThumbTintList() == null ? 0 : s.getThumbTintList().getColorForState(s.getDrawableState(), 0);
    }

    /** The colour a server colour shows on a switch that is on. */
    private static int color(int id) {
        // Reads the colour for state_checked alone, the colour shown on a switch that is on, so it
        // can be compared with thumb() on a checked switch.
        return ContextCompat.getColorStateList(AppHost.app(), id)
                .getColorForState(new int[] {android.R.attr.state_checked}, 0);
    }
}
