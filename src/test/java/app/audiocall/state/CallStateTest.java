package app.audiocall.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.audio_call.CallHost.visitors;
import static ru.solnorix.vdv.ui.audio_call.CallHost.waitFor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.udp.UdpForegroundService;
import ru.solnorix.vdv.ui.main.MainActivity;

/** The call states' timeouts as the service's loop checks them after each pass (checkTimeouts). */
@RunWith(RobolectricTestRunner.class)
public class CallStateTest {
    private UdpForegroundService service;
    private CallState calls;
    private Session gate;
    private Session porch;
    /** What the call screen is sent: what, or what:index. */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        service = AppHost.service();
        MainActivity.setUp(AppHost.app());
        calls = service.callStateMachine;
        calls.saveServer(0, "127.0.0.1", "Gate", "12345", "secret", 1);
        calls.saveServer(1, "127.0.0.1", "Porch", "12345", "secret", 2);
        gate = calls.getServer(0);
        porch = calls.getServer(1);
        gate.sessionKey = new byte[] {1, 2, 3, 4};
        porch.sessionKey = new byte[] {5, 6, 7, 8};
        Bundle screen = new Bundle();
        screen.putParcelable("MESSENGER", new Messenger(new Handler(Looper.getMainLooper(), m -> {
            return sent.add(m.what + (m.obj instanceof Integer ? ":" + m.obj : ""));
        })));
        screen.putInt("ACTIVITY_ID", 2);
        send(0, screen);
    }

    @After
    public void tearDown() {
        calls.dismissCall(); // ends the capture thread of a call left open
    }

    @Test
    public void eachCallStateTimesOut() throws Exception {
        // WAITING_FOR_SOUND: over 4 s without the server's sound dismiss the call, recorded as missed
        calls.showIncomingCall(gate);
        calls.waitForSound();
        calls.waitingSoundTime = System.currentTimeMillis() - 3500;
        service.checkTimeouts();
        assertEquals(34, calls.state);
        calls.waitingSoundTime = System.currentTimeMillis() - 4500;
        service.checkTimeouts();
        assertEquals(37, calls.state);

        // IN_AUDIO_CALL: over 3 s after the last sound packet the call ends, recorded as answered
        calls.showIncomingCall(gate);
        calls.waitForSound();
        calls.startAudioCall();
        calls.lastRetryTime = System.currentTimeMillis() - 2500;
        service.checkTimeouts();
        assertEquals(35, calls.state);
        calls.lastRetryTime = System.currentTimeMillis() - 3500;
        service.checkTimeouts();
        assertEquals(32, calls.state);

        // DOOR_OPENED: unconfirmed for over 2 s, the call goes back to where it was; hanging up then
        // leaves only the door record
        calls.showIncomingCall(gate);
        calls.waitForSound();
        calls.startAudioCall();
        calls.lastRetryTime = System.currentTimeMillis();
        send(9, null);
        assertEquals(36, calls.state);
        calls.lastPingTime = System.currentTimeMillis() - 1500;
        service.checkTimeouts();
        assertEquals(36, calls.state);
        calls.lastPingTime = System.currentTimeMillis() - 2500;
        service.checkTimeouts();
        assertEquals(35, calls.state);
        send(7, null);
        assertEquals(32, calls.state);
        assertTrue(waitFor(1000, () -> sorted(visitors()).equals("0 Gate,1 Gate,2 Gate")));
    }

    @Test
    public void aParallelCallIsHiddenOnceAfterItStops() throws Exception {
        calls.showIncomingCall(gate);
        gate.deadline = System.currentTimeMillis();
        // Porch never called: nothing to hide
        service.checkTimeouts();
        send(-1, null);
        assertEquals(0, Collections.frequency(sent, "16:1"));
        // Porch's parallel call ([15] set secure) stopped over 5 s ago: its button is hidden once, ringing or talking
        porch.secure = true;
        porch.deadline = porch.interval = System.currentTimeMillis() - 5500;
        service.checkTimeouts();
        service.checkTimeouts();
        assertEquals(33, calls.state);
        calls.waitForSound();
        calls.startAudioCall();
        calls.lastRetryTime = System.currentTimeMillis();
        porch.secure = true;
        service.checkTimeouts();
        service.checkTimeouts();
        send(-1, null);
        assertEquals(2, Collections.frequency(sent, "16:1"));
    }

    private static String sorted(String lines) {
        String[] rows = lines.split("\n");
        Arrays.sort(rows);
        return String.join(",", rows);
    }

    /** Sends a message to the service as a client does and runs the main looper. */
    private void send(int what, Object obj) throws Exception {
        if (what >= 0) {
            service.serviceMessenger.incomingMessenger.send(Message.obtain(null, what, obj));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
