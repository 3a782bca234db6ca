/*
 * Robolectric test of first start: a MainActivity built with no earlier run starts WizardActivity,
 * which shows the version and finishes on btClose, after which a new MainActivity starts nothing.
 */
package ru.solnorix.vdv.ui.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    @Test
    public void firstStartShowsTheVersionOnceAndCloses() {
        AppHost.service();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), started.getComponent().getClassName());

        // The wizard is built from the intent MainActivity sent, as the system would launch it.
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, started).setup().get();
        assertEquals("Version 2.1.12", ((TextView) wizard.findViewById(R.id.tvAppVersion)).getText().toString());
        wizard.findViewById(R.id.btClose).performClick();
        assertTrue(wizard.isFinishing());

        // later starts go straight to the main screen
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A null next activity means the wizard is not started a second time.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
