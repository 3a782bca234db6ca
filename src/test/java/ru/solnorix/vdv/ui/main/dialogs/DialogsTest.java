/*
 * Tests the Dialogs screen, which lists call recordings from the records folder. setUp writes two
 * WAV recordings with fixed modification times, opens the screen from the toolbar and waits for
 * both rows. The tests then check newest-first order and durations, playback driven by row taps
 * with its progress bar, saving a copy through the document picker and an extraction service, and
 * deletion after confirmation.
 */
package ru.solnorix.vdv.ui.main.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.helper.FsHelper;
import ru.solnorix.vdv.ui.custom_views.DialogRecordView;
import ru.solnorix.vdv.ui.main.ListsHost;
import ru.solnorix.vdv.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        MainActivity.setUp(AppHost.app());
        // recordings as a call leaves them: raw 8 kHz 16-bit PCM wrapped into WAV files of the records folder
        record("first.wav", 32000, 1_000_000);
        record("second.wav", 16000, 2_000_000);
        activity = ListsHost.start(R.id.nav_dialogs);
        list = activity.findViewById(R.id.rvDialogs);
        // Both rows must be laid out before row(0) and row(1) can be read.
        assertTrue(AppHost.waitFor(5000, () -> list.getChildCount() == 2));
    }

    private static void record(String name, int bytes, long time) throws Exception {
        File raw = new File(FsHelper.recordsDir, name + ".raw");
        // The raw data is all zero bytes, which is silence; only its length matters for the
        // duration.
        Files.write(raw.toPath(), new byte[bytes]);
        File wav = new File(FsHelper.recordsDir, name);
        FsHelper.convertToWav(raw, wav);
        // Set after the conversion, so writing the WAV does not overwrite the chosen time.
        wav.setLastModified(time);
    }

    private DialogRecordView row(int position) {
        return (DialogRecordView) list.getChildAt(position);
    }

    @Test
    public void listsRecordingsAndPlaysOneUntilTappedAgainOrFinished() {
        // The newer second.wav (1 s) comes first and the older first.wav (2 s) second.
        assertEquals("second.wav", row(0).recordText.getText().toString());
        assertEquals("00:01", row(0).durationText.getText().toString());
        assertEquals("first.wav", row(1).recordText.getText().toString());
        assertEquals("00:02", row(1).durationText.getText().toString());

        DialogsFragment fragment = (DialogsFragment) ListsHost.current(activity);
        DialogRecordView row = row(0);
        row.performClick();
        assertTrue(fragment.mediaPlayer.isPlaying());
        // Advancing the main looper by 400 ms of fake time runs the progress updates; the bar then
        // reaches at least 400, in step with the milliseconds played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(AppHost.waitFor(2000, () -> row.progressBar.getProgress() >= 400));
        // A second tap on the playing row stops it: the player ends up in END, which means it was
        // released, and the bar returns to 0.
        row.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(fragment.mediaPlayer).getState());
        assertEquals(0, row.progressBar.getProgress());

        row.performClick();
        assertTrue(fragment.mediaPlayer.isPlaying());
        // 1100 ms is past the 1 s recording, so playback finishes by itself; afterwards the bar is
        // back at 0 and the duration again shows the full length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AppHost.waitFor(200, () -> false);
        assertFalse(fragment.mediaPlayer.isPlaying());
        assertEquals(0, row.progressBar.getProgress());
        assertEquals("00:01", row.durationText.getText().toString());
    }

    @Test
    public void deletesARecordingAfterConfirmationAndSavesACopy() throws Exception {
        File first = new File(FsHelper.recordsDir, "first.wav");
        // row(1) is first.wav, the older recording.
        ListsHost.pickFromMenu(row(1), activity.getString(R.string.save_to_file));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        // the user picks a document; its provider hands out the stream
        Uri document = Uri.parse("content://documents/copy.wav");
        File copy = new File(AppHost.app().getCacheDir(), "copy.wav");
        // Stands in for the document provider: opening this Uri for writing now writes into the
        // cache file copy.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, new FileOutputStream(copy));
        // Returning RESULT_OK with the chosen Uri makes the activity request the extraction
        // service. Robolectric does not run started services, so the next lines take that intent
        // and run the service by hand.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        Intent extract = shadowOf(AppHost.app()).getNextStartedService();
        Robolectric.buildService(FsHelper.ExtractFileService.class, extract).create().startCommand(0, 1);
        String done = activity.getString(R.string.fileExtractionSuccessful);
        assertTrue(AppHost.waitFor(5000, () -> done.equals(ShadowToast.getTextOfLatestToast())));
        // The copy must match the recording byte for byte.
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(copy.toPath()));

        ListsHost.pickFromMenu(row(1), activity.getString(R.string.delete));
        // Confirms the delete dialog with its positive button; the file is gone at once and the
        // list drops to the newer recording.
        ListsHost.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.exists());
        assertTrue(AppHost.waitFor(2000, () -> list.getChildCount() == 1));
        assertEquals("second.wav", row(0).recordText.getText().toString());
    }
}
