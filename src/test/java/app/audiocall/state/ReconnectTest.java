/*
 * Starts the foreground service against a local intercom server in slot 0 and moves the main
 * looper's clock forward to check keep-alives and reconnects. setUp waits until the server is
 * connected and the network receiver is registered, then keeps the Session so that the tests can
 * watch its state, key, retries and startTime. The first test steps time in 20-second jumps and
 * then past 61 s of silence; the second sends connectivity broadcasts and compares session keys by
 * identity.
 */
package app.audiocall.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

import intercom.IntercomStandIn;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.udp.UdpForegroundService;

/** The keep-alive and the reconnects of a connected server (CallTimers, NetworkTypeReceiver). */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    private IntercomStandIn server;
    private Session session;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        server = new IntercomStandIn(0, "12345", "secret");
        AppHost.server1(server.getPort(), "secret").putBoolean("ENABLED", true).commit();
        ContextCompat.startForegroundService(AppHost.app(), new Intent(AppHost.app(), UdpForegroundService.class));
        // The receiver must be registered before the network test sends its first broadcast.
        assertTrue(AppHost.waitFor(10000, () -> AppHost.connected(0) && ReceiverRegistry.networkReceiverRegistered));
        session = AppHost.service().callStateMachine.servers[0];
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void answeredKeepAlivesHoldTheSessionAndSilenceOf61SecondsReconnects() throws Exception {
        byte[] key = session.sessionKey;
        // SESSION goes out every 20 s; each answer renews the session
        for (int i = 0; i < 3; i++) {
            // now is read before idling, so startTime can pass now + 20000 only once the SESSION
            // answer has been handled, which is done off the looper, hence the wait.
            long now = SystemClock.elapsedRealtime();
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
            assertTrue(AppHost.waitFor(5000, () -> session.startTime >= now + 20000));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the connection check at 61 s
        // Compared by identity: a new login sets a different key array, as the checks of the
        // second test show.
        assertSame(key, session.sessionKey);
        assertEquals(Session.State.CONNECTED, session.state);

        // the intercom falls silent: the next check logs in again
        int port = server.getPort();
        server.close();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(Session.State.CONNECTING, session.state);
        // retries counts the LOGIN that went out while no server listened.
        assertTrue(AppHost.waitFor(5000, () -> session.retries == 1)); // that LOGIN went unanswered
        server = new IntercomStandIn(port, "12345", "secret");
        // The next 61-second check logs in again, this time with a server answering.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(AppHost.waitFor(5000, () -> session.state == Session.State.CONNECTED));
    }

    @Test
    public void aChangeOfNetworkTypeReconnects() throws Exception {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        byte[] key = session.sessionKey;
        AppHost.app().sendBroadcast(change); // the first broadcast after registering is skipped
        // A condition that is never true makes waitFor a plain 300 ms pause for the broadcast to
        // be handled.
        AppHost.waitFor(300, () -> false);
        assertSame(key, session.sessionKey);

        AppHost.app().sendBroadcast(change); // mobile data, the first type seen
        assertTrue(AppHost.waitFor(5000, () -> session.state == Session.State.CONNECTED && session.sessionKey != key));
        byte[] key2 = session.sessionKey;
        AppHost.app().sendBroadcast(change); // the same type again
        AppHost.waitFor(300, () -> false);
        // A broadcast with an unchanged type keeps the same session key.
        assertSame(key2, session.sessionKey);

        // Switching the active network to Wi-Fi gives the receiver a type it has not seen yet.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppHost.app().sendBroadcast(change);
        assertTrue(AppHost.waitFor(5000, () -> session.state == Session.State.CONNECTED && session.sessionKey != key2));
    }
}
