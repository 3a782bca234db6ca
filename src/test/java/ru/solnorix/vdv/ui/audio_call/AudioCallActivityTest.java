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
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.audiocall.state.CallTimers;
import app.logger.SettingsStore;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.helper.FsHelper;

@RunWith(RobolectricTestRunner.class)
public class AudioCallActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void aCallRingsAndOpensTheCallScreen() throws Exception {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Records an uncaught exception on any thread instead of letting it go unnoticed; the
        // handler that was there before is put back in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try (CallHost host = new CallHost("Gate")) {
            AudioCallActivity screen = host.ring();
            // its banner cannot be fetched here, which is no crash
            assertFalse(waitFor(2000, () -> crash.get() != null));
            assertEquals("Gate", text(screen, R.id.tvAddress));
            assertTrue(shown(screen, R.id.btAcceptCall) && shown(screen, R.id.btDismissCall) && !shown(screen, R.id.chronometer));

            // Notification id 2 carries the three call actions, in the order accept, dismiss, open
            // door.
            Notification notification = shadowOf(manager()).getNotification(2);
            assertEquals(3, notification.actions.length);
            assertEquals(AppHost.app().getString(R.string.acceptCall), notification.actions[0].title);
            assertEquals(AppHost.app().getString(R.string.dismissCall), notification.actions[1].title);
            assertEquals(AppHost.app().getString(R.string.openDoor), notification.actions[2].title);
            Ringtone ringtone = CallTimers.ringtonePlayer.ringtone;
            assertEquals(CallHost.RINGTONE, ringtone.getUri().toString());
            assertTrue(ringtone.isPlaying());
            assertTrue(shadowOf((Vibrator) AppHost.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void switchingAServerOffEndsOnlyItsOwnCall() throws Exception {
        try (CallHost host = new CallHost("Gate", "Porch")) {
            // both on 127.0.0.1: Gate switched off leaves Porch ringing
            host.servers[1].startCall();
            assertEquals("Porch", text(host.nextScreen(), R.id.tvAddress));
            Messenger service = AppHost.service().serviceMessenger.incomingMessenger;
            // Message.obtain(null, 3, 0) carries the server index as a boxed Integer in obj; index
            // 0 is Gate.
            service.send(Message.obtain(null, 3, 0));
            // Expects state 33 to hold for the full 2 s, so the Porch call is not ended.
            assertFalse(waitFor(2000, () -> host.state.state != 33));

            // Porch itself switched off ends its call
            service.send(Message.obtain(null, 3, 1));
            assertTrue(waitFor(2000, () -> host.state.state != 33));
        }
    }

    @Test
    public void answeringTalksBothWaysAndHangingUpLeavesAnAnsweredVisitor() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // Adds up the bytes written to every AudioTrack, so played reflects the audio that reaches
        // playback.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        try (CallHost host = new CallHost("Gate")) {
            AudioCallActivity screen = host.ring();
            host.answer();
            // Answering stops the ringing.
            assertFalse(CallTimers.ringtonePlayer.ringing);
            // the stand-in's tone is played and the microphone reaches the stand-in
            assertTrue(waitFor(3000, () -> played.get() > 2000 && host.servers[0].audioHeard() > 15));
            // the screen shows the call's controls and its timer
            assertTrue(shown(screen, R.id.chronometer) && shown(screen, R.id.btDismissCallCenter) && !shown(screen, R.id.btAcceptCall));

            AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
            screen.findViewById(R.id.btSpeaker).performClick();
            // The first click raises audioMuted and turns the speakerphone on; the second click
            // reverses both.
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

    @Test
    public void openingTheDoorIsConfirmedAndLeavesADoorVisitor() throws Exception {
        try (CallHost host = new CallHost("Gate")) {
            AudioCallActivity screen = host.ring();
            host.answer();
            screen.findViewById(R.id.btOpenDoor).performClick();
            // The button is disabled as soon as it is clicked and before any confirmation arrives.
            assertFalse(screen.getOpenDoorButton().isEnabled());
            // the stand-in confirms the door flag it got: [13] marks the button confirmed
            assertTrue(waitFor(3000, () -> screen.getDoorState() == AudioCallActivity.DoorState.OPENED));
            assertEquals(35, host.state.state);

            screen.findViewById(R.id.btDismissCallCenter).performClick();
            assertTrue(waitFor(3000, () -> !host.servers[0].inCall() && host.state.state == 32));
            // Runs the looper for 300 ms with no condition, so that a late second visitor row
            // would show up in the exact comparison below.
            waitFor(300, () -> false);
            assertEquals("0 Gate\n", visitors());
        }
    }

    @Test
    public void aCallLeftRingingLeavesAMissedVisitor() throws Exception {
        try (CallHost host = new CallHost("Gate")) {
            AudioCallActivity screen = host.ring();
            host.servers[0].endCall(); // the visitor gives up
            assertTrue(waitFor(9000, () -> host.state.state == 32));
            assertTrue(waitFor(1000, () -> visitors().equals("2 Gate\n")));
            // The call notification is removed as well.
            assertNull(shadowOf(manager()).getNotification(2));
            assertFalse(CallTimers.ringtonePlayer.ringing);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void aParallelCallShowsItsButtonAndSwitchesToIt() throws Exception {
        try (CallHost host = new CallHost("Gate", "Porch")) {
            AudioCallActivity screen = host.ring();
            host.answer();
            // Porch rings while the Gate call is active.
            host.servers[1].startCall();
            Button porch = screen.findViewById(R.id.btParallelCall2);
            assertTrue(waitFor(3000, () -> porch.getVisibility() == View.VISIBLE));
            assertEquals("Porch", porch.getText().toString());

            // Switching opens a second call screen for Porch, with the state back at 33.
            porch.performClick();
            AudioCallActivity second = host.nextScreen();
            assertEquals("Porch", text(second, R.id.tvAddress));
            assertEquals(33, host.state.state);
            // the call with Gate ends (its audio is answered with the handset down) as answered
            assertTrue(waitFor(3000, () -> !host.servers[0].inCall()));
            assertTrue(waitFor(1000, () -> visitors().equals("1 Gate\n")));
        }
    }

    @Test
    public void recordingLeavesAWavOfBothDirections() throws Exception {
        try (CallHost host = new CallHost("Gate")) {
            // Set before the ring, so that this call's microphone path uses it.
            SettingsStore.prefs.edit().putBoolean("USE_AGC", true).commit(); // the microphone through the custom AGC
            AudioCallActivity screen = host.ring();
            host.answer();
            View record = screen.findViewById(R.id.btRec);
            record.performClick();
            // received audio goes to the _IN file, the microphone to the _OUT file
            assertTrue(waitFor(3000, () -> FsHelper.inStream.size() > 2000 && FsHelper.outStream.size() > 2000));
            // The larger of the two stream sizes is a lower bound for the data size of the
            // finished WAV.
            int recorded = Math.max(FsHelper.inStream.size(), FsHelper.outStream.size());
            // The second click stops the recording and writes exactly one WAV into recordsDir.
            record.performClick();

            File[] files = new File(FsHelper.recordsDir).listFiles();
            assertEquals(1, files.length);
            assertTrue(files[0].getName(), files[0].getName().matches("Gate_[0-9_]+\\.wav"));
            byte[] wav = Files.readAllBytes(files[0].toPath());
            ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
            // The RIFF size must be the file length minus 8, and the data size the length minus
            // 44, so the header matches the real file.
            assertEquals(wav.length - 8, header.getInt(4));
            assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
            assertEquals(wav.length - 44, header.getInt(40));
            assertTrue(wav.length - 44 >= recorded);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the banner image
    public void aDismissedCallShowsTheCachedBannerBeforeTheScreenCloses() throws Exception {
        try (CallHost host = new CallHost("Gate")) {
            // the stand-in calls with image number 1, cached this month
            SettingsStore.prefs.edit().putLong("LAST_CACHE_CLEAN", System.currentTimeMillis()).commit();
            // An 8×4 image is enough to give the ImageView a drawable; its PNG bytes are written
            // under the name 1.jpg.
            Bitmap image = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(new File(AppHost.app().getCacheDir(), "1.jpg"))) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            AudioCallActivity screen = host.ring();
            ImageView banner = screen.findViewById(R.id.imgBanner);
            assertTrue(waitFor(3000, () -> banner.getDrawable() != null));

            // Swipes the dismiss button, with false as swipe's second argument.
            CallHost.swipe(screen.findViewById(R.id.btDismissCall), false);
            assertTrue(waitFor(3000, () -> !host.servers[0].inCall()));
            assertTrue(waitFor(1000, () -> visitors().equals("2 Gate\n")));
            // The banner stays on screen and the activity stays open once the call has ended.
            assertTrue(shown(screen, R.id.imgBanner) && !screen.isFinishing());
            // Moves the main looper clock 3 s ahead, after which the screen must be finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(screen.isFinishing());
            // the dismiss ended this call: no new ring, one visitor row
            assertFalse(waitFor(5000, () -> host.state.state == 33));
            assertEquals("2 Gate\n", visitors());
        }
    }

    static NotificationManager manager() {
        return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static String text(AudioCallActivity screen, int id) {
        // The view with this id must be a TextView, or the cast fails.
        return screen.<TextView>findViewById(id).getText().toString();
    }

    static boolean shown(AudioCallActivity screen, int id) {
        // Checks the view's own visibility only; a hidden parent is not taken into account.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
