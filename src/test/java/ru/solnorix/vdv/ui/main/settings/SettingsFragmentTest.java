/*
 * Robolectric tests of the main Settings screen: ringtone choice, the autostart flag, and export
 * and clearing of the log file. Each test opens MainActivity on Settings through SettingsHost and
 * checks both SettingsStore.prefs and the views. For the ringtone and autostart, the test goes to
 * Home and back to Settings to show that the screen rebuilds its views from stored values.
 * Activity results are fed in through ShadowActivity. Robolectric records started services without
 * running them, so the export service is run by hand.
 */
package ru.solnorix.vdv.ui.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.logger.Logger;
import app.logger.SettingsStore;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.helper.FsHelper;
import ru.solnorix.vdv.ui.custom_views.SettingItemView;
import ru.solnorix.vdv.ui.main.ListsHost;
import ru.solnorix.vdv.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void pickedRingtoneIsShownAndStoredForCalls() {
        MainActivity activity = SettingsHost.openSettings();
        // with no choice yet the system default is stored
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString(),
                SettingsStore.prefs.getString("RINGTONE_URI", null));

        SettingsHost.click(R.id.itemRingtone);
        // Robolectric does not launch the picker; it only records the request, which the test
        // answers below.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri bell = Uri.parse("file:///system/media/audio/ringtones/Bell.ogg");
        // Delivers the picked Uri as a RESULT_OK result to the request that started the picker.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
        assertEquals(bell.toString(), SettingsStore.prefs.getString("RINGTONE_URI", null));
        // The item shows only the last path segment of the Uri, "Bell.ogg".
        assertEquals("Bell.ogg", ringtone().contentView.getText().toString());

        // shown again when Settings opens again
        ListsHost.show(activity, R.id.nav_home);
        ListsHost.show(activity, R.id.nav_settings);
        assertEquals("Bell.ogg", ringtone().contentView.getText().toString());
    }

    @Test
    public void autostartIsStoredAndShownAgain() {
        MainActivity activity = SettingsHost.openSettings();
        CheckBox box = activity.findViewById(R.id.cbAutoStart);
        assertFalse(box.isChecked());
        // The flag is asserted right after the click, so the click writes it at once.
        box.performClick();
        assertTrue(SettingsStore.prefs.getBoolean("AUTOSTART", false));
        ListsHost.show(activity, R.id.nav_home);
        ListsHost.show(activity, R.id.nav_settings);
        assertTrue(((CheckBox) activity.findViewById(R.id.cbAutoStart)).isChecked());
    }

    @Test
    public void logLinesReachTheFileWhichIsExportedAndCleared() throws Exception {
        MainActivity activity = SettingsHost.openSettings();
        File log = new File(FsHelper.logPath);
        // Pauses, then deletes the log, so the checks below see only a file written from here on.
        AppHost.waitFor(300, () -> false);
        log.delete();
        // HIGH importance appears in the file with an "E/" prefix, as the line checked below
        // shows.
        Logger.instance.log("SettingsTest", "first event", Logger.Importance.HIGH, true);
        assertTrue(AppHost.waitFor(5000, () -> log.exists() && read(log).contains("E/SettingsTest: first event")));
        // A log file written from scratch starts with the phone info header.
        assertTrue(read(log).startsWith("Phone info:\n"));

        // export: the user creates a document, the log is copied into it
        SettingsHost.click(R.id.btExtractLog);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The export target is given to the app as a file Uri in the cache directory, in place of
        // a document the user would create.
        File copy = new File(activity.getCacheDir(), "exported-log.txt");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        // The export is started as a service; its intent is taken and the service is created and
        // started with flags 0 and start id 1.
        Intent extraction = shadowOf(AppHost.app()).getNextStartedService();
        Robolectric.buildService(FsHelper.ExtractFileService.class, extraction).create().startCommand(0, 1);
        // Copying ends with the success toast, after which both files must hold the same text.
        assertTrue(AppHost.waitFor(5000, () -> activity.getString(R.string.fileExtractionSuccessful)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(read(log), read(copy));

        SettingsHost.click(R.id.btClearLog);
        // Clearing deletes the file at once, before the next line.
        assertFalse(log.exists());
    }

    private static SettingItemView ringtone() {
        return SettingsHost.activity().findViewById(R.id.itemRingtone);
    }

    /**
     * Any read error gives an empty string, so a check that polls the file fails that round
     * instead of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
