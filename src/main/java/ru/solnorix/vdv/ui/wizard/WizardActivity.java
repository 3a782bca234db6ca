/*
 * Applies the stored theme before showing the wizard screen. It reads the "THEME" code from the
 * shared settings store and picks a style. Then it inflates the layout, fills in the version text
 * and wires the close button to finish the activity.
 */
package ru.solnorix.vdv.ui.wizard;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.logger.SettingsStore;
import ru.solnorix.vdv.R;

public final class WizardActivity extends FragmentActivity {

    @Override // FragmentActivity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SharedPreferences sharedPreferences = SettingsStore.prefs;
        // This uses the same fallback as the theme picker: no store or no key gives 255.
        int i = sharedPreferences == null ? 255 : sharedPreferences.getInt("THEME", 255);
        // Codes 1 to 4 choose the light, dark, grey and darker grey styles, and 255 follows the
        // system night mode. Any other value calls no setTheme.
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i == 4) {
                        setTheme(R.style.DarkerGreyTheme);
                    } else if (i == 255) {
                        // The night-mode bits of uiMode: undefined maps to grey, not night to light and
                        // night to dark.
                        int night = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                        if (night == Configuration.UI_MODE_NIGHT_UNDEFINED) {
                            setTheme(R.style.GreyTheme);
                        } else if (night == Configuration.UI_MODE_NIGHT_NO) {
                            setTheme(R.style.LightTheme);
                        } else if (night == Configuration.UI_MODE_NIGHT_YES) {
                            setTheme(R.style.DarkTheme);
                        }
                    }
                } else {
                    setTheme(R.style.GreyTheme);
                }
            } else {
                setTheme(R.style.DarkTheme);
            }
        } else {
            setTheme(R.style.LightTheme);
        }
        // setTheme has to run before setContentView, because views inflated earlier would keep the
        // previous theme's attributes.
        setContentView(R.layout.activity_wizard);
        ((TextView) findViewById(R.id.tvAppVersion)).setText(getString(R.string.tvAppVersion, "2.1.12"));
        View findViewById = findViewById(R.id.btClose);
        ((ImageButton) findViewById).setOnClickListener(v -> onCloseClicked(this, v));
    }

    /**
     * A static handler that takes the activity explicitly; finish ends this activity.
     */
    public static final void onCloseClicked(WizardActivity activity, View view) {
        activity.finish();
    }
}
