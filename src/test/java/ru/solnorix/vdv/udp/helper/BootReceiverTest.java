package ru.solnorix.vdv.udp.helper;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audiocall.state.Session;
import intercom.IntercomStandIn;
import ru.solnorix.vdv.AppHost;

/** "Start automatically": the boot broadcast starts the service only with the box ticked. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void theBootStartsTheServiceOnlyWithAutostart() throws Exception {
        AppHost.reset();
        try (IntercomStandIn server = new IntercomStandIn(0, "12345", "secret")) {
            SharedPreferences prefs = AppHost.app().getSharedPreferences("settings", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("ENABLED", true).putString("IP", "127.0.0.1").putInt("PORT", server.getPort())
                    .putString("LOGIN", "12345").putString("PASSWORD", "secret").commit();
            AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(AppHost.app()).peekNextStartedService());

            prefs.edit().putBoolean("AUTOSTART", true).commit();
            AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertTrue(AppHost.waitFor(10000, () -> {
                Session s = AppHost.service().callStateMachine.servers[0];
                return s != null && s.state == Session.State.CONNECTED;
            }));
        }
    }
}
