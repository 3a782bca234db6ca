package ru.solnorix.vdv.ui.audio_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.audio_call.CallHost.visitors;
import static ru.solnorix.vdv.ui.audio_call.CallHost.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import app.audiocall.state.CallTimers;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;

@RunWith(RobolectricTestRunner.class)
public class AudioCallActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void aCallRingsAndOpensTheCallScreen() throws Exception {
        try (CallHost host = new CallHost("Gate")) {
            long t = System.currentTimeMillis();
            AudioCallActivity screen = host.ring();
            System.out.println("RING TOOK " + (System.currentTimeMillis() - t));
            assertEquals("Gate", text(screen, R.id.tvAddress));
            assertTrue(shown(screen, R.id.btAcceptCall) && shown(screen, R.id.btDismissCall) && !shown(screen, R.id.chronometer));

            Notification notification = shadowOf(manager()).getNotification(2);
            assertEquals(3, notification.actions.length);
            assertEquals(AppHost.app().getString(R.string.acceptCall), notification.actions[0].title);
            assertEquals(AppHost.app().getString(R.string.dismissCall), notification.actions[1].title);
            assertEquals(AppHost.app().getString(R.string.openDoor), notification.actions[2].title);
            Ringtone ringtone = CallTimers.ringtonePlayer.ringtone;
            assertEquals(CallHost.RINGTONE, ringtone.getUri().toString());
            assertTrue(ringtone.isPlaying());
            assertTrue(shadowOf((Vibrator) AppHost.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        }
    }

    @Test
    public void answeringTalksBothWaysAndHangingUpLeavesAnAnsweredVisitor() throws Exception {
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        try (CallHost host = new CallHost("Gate")) {
            AudioCallActivity screen = host.ring();
            host.answer();
            assertFalse(CallTimers.ringtonePlayer.ringing);
            // the stand-in's tone is played and the microphone reaches the stand-in
            assertTrue(waitFor(3000, () -> played.get() > 2000 && host.servers[0].audioHeard() > 15));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals("00:02", text(screen, R.id.chronometer));

            AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
            screen.findViewById(R.id.btSpeaker).performClick();
            assertTrue(waitFor(1000, () -> host.state.audioMuted) && audio.isSpeakerphoneOn());
            screen.findViewById(R.id.btSpeaker).performClick();
            assertTrue(waitFor(1000, () -> !host.state.audioMuted) && !audio.isSpeakerphoneOn());

            screen.findViewById(R.id.btDismissCallCenter).performClick();
            assertTrue(waitFor(3000, () -> !host.servers[0].inCall()));
            assertTrue(waitFor(1000, () -> visitors().equals("1 Gate\n")));
            assertEquals(32, host.state.state);
            assertTrue(screen.isFinishing());
        }
    }

    static NotificationManager manager() {
        return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static String text(AudioCallActivity screen, int id) {
        return screen.<TextView>findViewById(id).getText().toString();
    }

    static boolean shown(AudioCallActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
