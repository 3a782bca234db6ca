package ru.solnorix.vdv.udp.helper;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.logger.SettingsStore;
import intercom.IntercomStandIn;
import ru.solnorix.vdv.AppHost;

/** "Start automatically": the boot broadcast starts the service only with the box ticked. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void theBootStartsTheServiceOnlyWithAutostart() throws Exception {
        AppHost.reset();
        try (IntercomStandIn server = new IntercomStandIn(0, "12345", "secret")) {
            AppHost.server1(server.getPort(), "secret").putBoolean("ENABLED", true).commit();
            AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Idling the looper delivers the broadcast; only then does an empty start queue show
            // that nothing was started.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(AppHost.app()).peekNextStartedService());

            SettingsStore.prefs.edit().putBoolean("AUTOSTART", true).commit();
            AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // waitFor delivers the queued start intent, so the service only starts and logs in
            // here.
            assertTrue(AppHost.waitFor(10000, () -> AppHost.connected(0)));
        }
    }
}
