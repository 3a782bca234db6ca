package ru.solnorix.vdv.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import app.audiocall.state.Session;
import app.database.helper.tasks.DatabaseHolder;
import intercom.IntercomStandIn;
import ru.solnorix.vdv.AppHost;

/** The service logs in to each enabled intercom (job 3), started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private IntercomStandIn first;
    private IntercomStandIn second;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps the app's statics between tests, so the store setup and the service
        // must be rebuilt for this test's Application.
        AppHost.reset();
    }

    @After
    public void tearDown() {
        if (first != null) first.close();
        if (second != null) second.close();
    }

    @Test
    public void aWrongPasswordDisconnectsThatServerAndTheOtherStillLogsIn() throws Exception {
        // server 1 is down when the service starts; server 2 refuses the password
        first = new IntercomStandIn(0, "12345", "secret");
        int firstPort = first.getPort();
        first.close();
        second = new IntercomStandIn(0, "54321", "secret");
        // The keys without a suffix configure server 1; the keys ending in 2 configure server 2
        // with the wrong password.
        AppHost.app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("ENABLED", true).putString("IP", "127.0.0.1").putInt("PORT", firstPort)
                .putString("LOGIN", "12345").putString("PASSWORD", "secret")
                .putBoolean("ENABLED2", true).putString("IP2", "127.0.0.1").putInt("PORT2", second.getPort())
                .putString("LOGIN2", "54321").putString("PASSWORD2", "wrong").commit();
        ContextCompat.startForegroundService(AppHost.app(), new Intent(AppHost.app(), UdpForegroundService.class));
        // refused: disconnected, its credentials dropped
        assertTrue(AppHost.waitFor(10000, () -> AppHost.service().callStateMachine.servers[1] != null
                && AppHost.service().callStateMachine.servers[1].login.isEmpty()));
        assertEquals(Session.State.NOT_ENABLED, AppHost.service().callStateMachine.servers[1].state);
        Session session = AppHost.service().callStateMachine.servers[0];
        // The unreachable server 1 is still trying to connect and the state machine keeps running,
        // unlike the refused server 2.
        assertEquals(Session.State.CONNECTING, session.state);
        assertTrue(AppHost.service().callStateMachine.running);

        // server 1 comes up: the connection check logs in again after 61 s
        first = new IntercomStandIn(firstPort, "12345", "secret");
        // Moves the main looper clock 61 s ahead, so the connection check scheduled on it runs now
        // instead of after real time.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(AppHost.waitFor(5000, () -> session.state == Session.State.CONNECTED));
        assertTrue(session.ready && session.sessionKey != null);
        // The refused server 2 stays off; the retry for server 1 does not bring it back.
        assertEquals(Session.State.NOT_ENABLED, AppHost.service().callStateMachine.servers[1].state);
    }

    @Test
    public void aCyrillicPasswordKeysTheSessionWithTheBytesItIsHashedWith() throws Exception {
        first = new IntercomStandIn(0, "12345", "пароль");
        // server1 fills in the address, login and password; enabling is added here and everything
        // is committed together.
        AppHost.server1(first.getPort(), "пароль").putBoolean("ENABLED", true).commit();
        ContextCompat.startForegroundService(AppHost.app(), new Intent(AppHost.app(), UdpForegroundService.class));
        assertTrue(AppHost.waitFor(10000, () -> AppHost.connected(0)));
        // a message the intercom encrypts with that key reads as sent
        first.sendText("привет");
        Charset cp1251 = Charset.forName("windows-1251");
        assertTrue(AppHost.waitFor(5000, () -> {
            try (Cursor c = DatabaseHolder.sDatabase.getOpenHelper().getReadableDatabase().query("SELECT text FROM Message")) {
                // The stored text is Base64 without padding over windows-1251 bytes. It reads as
                // the sent word followed by a NUL only if the session key on both ends came from
                // the same password bytes.
                return c.moveToNext() && new String(Base64.decode(c.getString(0), Base64.NO_PADDING), cp1251).startsWith("привет\0");
            }
        }));
    }
}
