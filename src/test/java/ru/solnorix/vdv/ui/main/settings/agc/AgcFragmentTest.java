/*
 * Robolectric tests that drive the AGC settings screen, reached from the settings list through the
 * developer item, and check what SettingsStore.loadAgcSettings returns after each tap, save and
 * reset. The first test covers the shown defaults, storage of buttons and boxes as they are
 * tapped, saving typed parameters, and restoring defaults. The second test maps every source
 * button to its stored number and checks how text fields are parsed, saved and shown again when
 * the screen reopens. Each test begins with AppHost.reset.
 */
package ru.solnorix.vdv.ui.main.settings.agc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.logger.SettingsStore;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.main.settings.SettingsHost;

@RunWith(RobolectricTestRunner.class)
public class AgcFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void developerOpensAgcWhoseChoicesAreStoredForCapture() {
        SettingsHost.openSettings();
        SettingsHost.click(R.id.itemDeveloper);
        // SettingsHost.click returns the fragment the click opened, so this cast relies on itemAGC
        // showing an AgcFragment.
        AgcFragment screen = (AgcFragment) SettingsHost.click(R.id.itemAGC);
        // the stored defaults are shown
        assertTrue(screen.getUseInCommunicationButton().isChecked());
        assertTrue(screen.getUseDefaultButton().isChecked());
        // llAgcSettings holds the parameter fields: it is hidden with the defaults and visible
        // after the five clicks below, which include ticking cbUseAGC.
        assertEquals(View.GONE, screen.requireView().findViewById(R.id.llAgcSettings).getVisibility());

        // each button and box is stored at once
        SettingsHost.click(R.id.rbUseInCall);
        SettingsHost.click(R.id.rbUseMIC);
        SettingsHost.click(R.id.cbUseBuiltInAGC);
        SettingsHost.click(R.id.cbUseBuiltInNoiseCancelling);
        SettingsHost.click(R.id.cbUseAGC);
        // The summary order is mode, source, built-in AGC, built-in echo cancelling, built-in
        // noise cancelling, AGC; in-call gives mode 2, MIC gives source 1, and echo cancelling
        // stays false because its box is never clicked.
        assertEquals("2 1 true false true true", summary(SettingsStore.loadAgcSettings()));
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.llAgcSettings).getVisibility());

        // save takes the parameters too
        text(R.id.etGainMax, "7.5");
        text(R.id.etTimeGain, "80");
        SettingsHost.click(R.id.btSave);
        SettingsStore.AgcSettings saved = SettingsStore.loadAgcSettings();
        assertEquals("2 1 true false true true", summary(saved));
        // A delta of 0 works because 7.5 is exact in a float.
        assertEquals(7.5f, saved.gainMax, 0f);
        assertEquals(80, saved.timeGain);

        // defaults are stored and shown
        SettingsHost.click(R.id.btDefaults);
        // A freshly constructed AgcSettings supplies the expected defaults, so the test does not
        // hard-code them.
        SettingsStore.AgcSettings defaults = new SettingsStore.AgcSettings();
        saved = SettingsStore.loadAgcSettings();
        assertEquals(summary(defaults), summary(saved));
        assertEquals(defaults.gainMax, saved.gainMax, 0f);
        assertEquals(defaults.timeGain, saved.timeGain);
        assertTrue(screen.getUseInCommunicationButton().isChecked());
        assertTrue(screen.getUseDefaultButton().isChecked());
        // The gain field is compared with String.valueOf of the default float, so its text must
        // use that exact format.
        assertEquals(String.valueOf(defaults.gainMax), ((EditText) screen.requireView().findViewById(R.id.etGainMax)).getText().toString());
        assertEquals(View.GONE, screen.requireView().findViewById(R.id.llAgcSettings).getVisibility());
    }

    @Test
    public void eachSourceAndParameterIsSavedAsTheCaptureUsesIt() {
        SettingsHost.openSettings();
        SettingsHost.click(R.id.itemDeveloper);
        AgcFragment screen = (AgcFragment) SettingsHost.click(R.id.itemAGC);
        // the AudioRecord source of each button, stored on tap and again by save
        int[][] sources = {{R.id.rbUseMIC, 1}, {R.id.rbUseCamcoder, 5}, {R.id.rbUseVoiceRecognition, 6},
                {R.id.rbUseVoiceCommunication, 7}, {R.id.rbUseUnprocessed, 9}, {R.id.rbUseVoicePerformance, 10},
                {R.id.rbUseDefault, 0}};
        // Each source is checked right after its tap and again after btSave, so saving must keep
        // the source the tap stored.
        for (int[] source : sources) {
            SettingsHost.click(source[0]);
            assertEquals(source[1], SettingsStore.loadAgcSettings().source);
            SettingsHost.click(R.id.btSave);
            assertEquals(source[1], SettingsStore.loadAgcSettings().source);
        }
        // Mode buttons are checked only after a save: in-call stores 2, in-communication stores 3.
        SettingsHost.click(R.id.rbUseInCall);
        SettingsHost.click(R.id.btSave);
        assertEquals(2, SettingsStore.loadAgcSettings().mode);
        SettingsHost.click(R.id.rbuseInCommunication);
        SettingsHost.click(R.id.btSave);
        assertEquals(3, SettingsStore.loadAgcSettings().mode);

        // numbers are parsed; text that is no number of the field's kind saves as 0
        text(R.id.etPeakReduce, "0.25");
        text(R.id.etNoiseThreshold, "loud");
        text(R.id.etAvgInTime, "");
        text(R.id.etAvgOutTime, "1.5");
        text(R.id.etIdealAvg, "-7");
        text(R.id.etTimeReduce, "15");
        text(R.id.etTimeNoise, "900");
        text(R.id.etGainMin, "0.75");
        SettingsHost.click(R.id.btSave);
        SettingsStore.AgcSettings saved = SettingsStore.loadAgcSettings();
        assertEquals("0.25 0.0 0 0 -7 15 900 0.75", saved.peakReduce + " " + saved.noiseThreshold + " " + saved.avgInTime
                + " " + saved.avgOutTime + " " + saved.idealAvg + " " + saved.timeReduce + " " + saved.timeNoise
                + " " + saved.gainMin);
        // and shown so when the screen opens again
        SettingsHost.activity().onBackPressed();
        AppHost.waitFor(100, () -> false);
        AgcFragment again = (AgcFragment) SettingsHost.click(R.id.itemAGC);
        assertEquals("0.25", ((EditText) again.requireView().findViewById(R.id.etPeakReduce)).getText().toString());
        assertEquals("-7", ((EditText) again.requireView().findViewById(R.id.etIdealAvg)).getText().toString());
        // The reopened screen shows in-communication because that mode was the last one saved.
        assertTrue(((CompoundButton) again.requireView().findViewById(R.id.rbuseInCommunication)).isChecked());
    }

    /**
     * Joins the six choice fields in a fixed order, so one string assertion compares them all; the
     * number fields are checked separately.
     */
    private static String summary(SettingsStore.AgcSettings s) {
        return s.mode + " " + s.source + " " + s.useBuiltInAgc + " " + s.useBuiltInEchoCancelling + " "
                + s.useBuiltInNoiseCancelling + " " + s.useAgc;
    }

    /**
     * Looks the field up in the current activity instead of a fragment, so it reaches whichever
     * AgcFragment is showing.
     */
    private static void text(int id, String text) {
        ((EditText) SettingsHost.activity().findViewById(id)).setText(text);
    }
}
