package ru.solnorix.vdv.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.audiocall.state.CallActionReceiver;
import app.audiocall.state.NetworkTypeReceiver;
import app.audiocall.state.StopServiceReceiver;
import intercom.IntercomStandIn;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.udp.helper.WakeUpAlarm;

/** The service's life (job 5): foreground, wake-up alarm chain, stop broadcast and [4]. */
@RunWith(RobolectricTestRunner.class)
public class ServiceLifecycleTest {
    private IntercomStandIn server;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        server = new IntercomStandIn(0, "12345", "secret");
        AppHost.server1(server.getPort(), "secret").putBoolean("ENABLED", true).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void runsInTheForegroundUntilStoppedAndTheWakeUpAlarmRestartsIt() throws Exception {
        Context app = AppHost.app();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ContextCompat.startForegroundService(app, new Intent(app, UdpForegroundService.class));
        assertTrue(AppHost.waitFor(10000, () -> AppHost.connected(0)));
        UdpForegroundService service = AppHost.service();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_service_running),
                notification.extras.getString(Notification.EXTRA_TITLE));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm's PendingIntent is kept so that it can be fired by hand later, after the
        // service has died.
        PendingIntent wakeUp = alarm.operation;
        assertEquals(WakeUpAlarm.class.getName(), shadowOf(wakeUp).getSavedIntent().getComponent().getClassName());
        // The receivers may register after the login, so the count is polled rather than read
        // once.
        assertTrue(AppHost.waitFor(5000, () -> serviceReceivers() == 3));

        // the stop broadcast ends the loop and tears everything down
        app.sendBroadcast(new Intent("ru.solnorix.vdv.stop_service"));
        // Stopping is checked on the same instance the test kept, not through AppHost.service().
        assertTrue(AppHost.waitFor(5000, () -> shadowOf(service).isStoppedBySelf()));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(0, serviceReceivers());
        // Robolectric does not destroy a service that stops itself, so the controller destroys it;
        // only after that is isRunning expected to be false.
        AppHost.service.destroy();
        assertFalse(UdpForegroundService.isRunning);

        // the alarm fires while the service is dead: it arms the next one and starts the service
        AppHost.service = null;
        wakeUp.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The new alarm is armed more than 40 minutes (2,400,000 ms) after the one that fired.
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() - alarm.getTriggerAtMs() > 40 * 60000);
        assertTrue(AppHost.waitFor(10000, () -> AppHost.connected(0)));
        assertTrue(UdpForegroundService.isRunning);
        wakeUp.send(); // alive: nothing more is started
        shadowOf(Looper.getMainLooper()).idle();
        // With isRunning true, the second firing queues no start intent.
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());

        // [4] ends the loop too
        AppHost.service().serviceMessenger.incomingMessenger.send(Message.obtain(null, 4));
        assertTrue(AppHost.waitFor(5000, () -> shadowOf(AppHost.service()).isStoppedBySelf()));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(0, serviceReceivers());
    }

    /** The service's receivers still registered (call action, stop, network type). */
    private static long serviceReceivers() {
        // Counts only these three receiver types, so other receivers registered by the app do not
        // affect the result.
        return shadowOf(AppHost.app()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof CallActionReceiver
                        || w.broadcastReceiver instanceof StopServiceReceiver
                        || w.broadcastReceiver instanceof NetworkTypeReceiver)
                .count();
    }
}
