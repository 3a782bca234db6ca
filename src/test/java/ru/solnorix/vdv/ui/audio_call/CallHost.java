package ru.solnorix.vdv.ui.audio_call;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.audiocall.state.CallState;
import app.audiocall.state.ReceiverRegistry;
import app.database.helper.tasks.DatabaseHolder;
import app.logger.SettingsStore;
import intercom.IntercomStandIn;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.main.MainActivity;

/**
 * Test glue of the call screen: stand-ins as servers 1 and 2 switched on from Home, a microphone that
 * gives bytes of 1 in real time, the call screens the service opens, and the visitor rows.
 */
public final class CallHost implements AutoCloseable {
    public static final String RINGTONE = "content://media/internal/audio/media/7";
    public final IntercomStandIn[] servers;
    public final CallState state;
    public ActivityController<AudioCallActivity> screen;

    /** Connects one stand-in per alias as servers 1, 2..., from Home as a user does. */
    public CallHost(String... aliases) throws Exception {
        state = AppHost.service().callStateMachine;
        MainActivity.setUp(AppHost.app());
        servers = new IntercomStandIn[aliases.length];
        SharedPreferences.Editor editor = SettingsStore.prefs.edit().putString("RINGTONE_URI", RINGTONE);
        for (int i = 0; i < aliases.length; i++) {
            servers[i] = new IntercomStandIn(0, "12345", "secret");
            String n = i == 0 ? "" : String.valueOf(i + 1);
            editor.putString("ALIAS" + n, aliases[i]).putString("IP" + n, "127.0.0.1").putInt("PORT" + n, servers[i].getPort())
                    .putString("LOGIN" + n, "12345").putString("PASSWORD" + n, "secret");
        }
        editor.commit();
        AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 1);
                try {
                    Thread.sleep(sizeInBytes / 16); // 8000 samples of 2 bytes a second
                } catch (InterruptedException ignored) {
                }
                return sizeInBytes;
            }
        });
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(3000, () -> main.get().helper.callState != null));
        int[] switches = {R.id.switchServer1, R.id.switchServer2};
        for (int i = 0; i < aliases.length; i++) {
            int index = i;
            main.get().<SwitchCompat>findViewById(switches[i]).performClick();
            assertTrue(waitFor(15000, () -> AppHost.connected(index)));
        }
        main.pause().stop();
    }

    /** Server 1 calls: returns the call screen the service opened. */
    public AudioCallActivity ring() {
        servers[0].startCall();
        return nextScreen();
    }

    /** Shows the call screen started last, bound to the service. */
    public AudioCallActivity nextScreen() {
        Intent[] started = new Intent[1];
        assertTrue(waitFor(5000, () -> (started[0] = nextCallScreen()) != null));
        screen = Robolectric.buildActivity(AudioCallActivity.class, started[0]).setup();
        assertTrue(waitFor(3000, () -> screen.get().getCallState() != null));
        return screen.get();
    }

    /** Swipes the accept button over the middle and waits for the call's sound. */
    public void answer() {
        swipe(screen.get().findViewById(R.id.btAcceptCall), true);
        assertTrue(waitFor(3000, () -> state.state == 35));
    }

    public static void swipe(View button, boolean right) {
        float x = right ? ((View) button.getParent()).getWidth() : 0;
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, button.getX(), 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 0, 0));
    }

    /** The call screen started last, if any (an earlier one is covered by it). */
    private static Intent nextCallScreen() {
        Intent intent;
        Intent last = null;
        // Robolectric gives the most recent start first
        while ((intent = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            if (last == null && intent.getComponent().getClassName().equals(AudioCallActivity.class.getName())) {
                last = intent;
            }
        }
        return last;
    }

    /** Type and name of each visitor row, oldest first, one a line. */
    public static String visitors() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = DatabaseHolder.sDatabase.getOpenHelper().getReadableDatabase().query("SELECT type, address FROM Visitor ORDER BY id")) {
            while (c.moveToNext()) {
                sb.append(c.getInt(0)).append(' ').append(c.getString(1)).append('\n');
            }
        }
        return sb.toString();
    }

    public static boolean waitFor(long millis, BooleanSupplier condition) {
        return AppHost.waitFor(millis, condition);
    }

    /** Ends the service's loop and waits for its teardown, so the next test starts afresh. */
    @Override
    public void close() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        AppHost.service().serviceMessenger.incomingMessenger.send(Message.obtain(null, 4));
        waitFor(3000, () -> !ReceiverRegistry.callReceiverRegistered);
        for (IntercomStandIn server : servers) {
            server.close();
        }
        ShadowAudioRecord.clearSource();
    }
}
