/*
 * Builds a theme picker of five labels, each paired with a radio button. It pre-checks the button
 * that matches the integer stored under "THEME" in the shared settings store, and saves a new
 * choice when the user picks one. A radio-button click is forwarded to its label. The dark, grey,
 * darker grey and none labels call a select method that writes a code (2 dark, 3 grey, 4 darker
 * grey, 255 none), checks only its own button and recreates the host activity. The light label
 * gets a ThemeClickListener built from all five buttons and this fragment.
 */
package ru.solnorix.vdv.ui.main.settings.themes;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.logger.SettingsStore;
import app.ui.settings.themes.ThemeClickListener;
import ru.solnorix.vdv.R;

public final class ThemesFragment extends Fragment {

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The view is inflated without attaching it to the container, because the fragment manager
        // adds a fragment's root view itself.
        View inflate = layoutInflater.inflate(R.layout.fragment_themes, viewGroup, false);
        TextView themeLight = (TextView) inflate.findViewById(R.id.themeLight);
        TextView themeDark = (TextView) inflate.findViewById(R.id.themeDark);
        TextView themeGrey = (TextView) inflate.findViewById(R.id.themeGrey);
        TextView themeDarkerGrey = (TextView) inflate.findViewById(R.id.themeDarkerGrey);
        TextView themeNone = (TextView) inflate.findViewById(R.id.themeNone);
        RadioButton rbLightTheme = (RadioButton) inflate.findViewById(R.id.rbLightTheme);
        RadioButton rbGreyTheme = (RadioButton) inflate.findViewById(R.id.rbGreyTheme);
        RadioButton rbDarkerGrey = (RadioButton) inflate.findViewById(R.id.rbDarkerGrey);
        RadioButton rbDark = (RadioButton) inflate.findViewById(R.id.rbDark);
        RadioButton rbNone = (RadioButton) inflate.findViewById(R.id.rbNone);
        SharedPreferences sharedPreferences = SettingsStore.prefs;
        // A missing store and a missing key both fall back to 255, so a fresh install shows "none"
        // checked. Any stored value other than 1 to 4 or 255 leaves every button unchecked.
        int i = sharedPreferences == null ? 255 : sharedPreferences.getInt("THEME", 255);
        // The nested tests map codes to buttons: 1 light, 2 dark, 3 grey, 4 darker grey, 255 none.
        // For example, a stored 3 fails the first two tests and checks rbGreyTheme.
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        if (i == 255) {
                            rbNone.setChecked(true);
                        }
                    } else {
                        rbDarkerGrey.setChecked(true);
                    }
                } else {
                    rbGreyTheme.setChecked(true);
                }
            } else {
                rbDark.setChecked(true);
            }
        } else {
            rbLightTheme.setChecked(true);
        }
        // The light label's listener receives all five buttons and the fragment, the same inputs
        // the select methods take.
        ThemeClickListener themeClickListener = new ThemeClickListener(rbLightTheme, rbDark, rbGreyTheme, rbDarkerGrey, rbNone, this);
        themeLight.setOnClickListener(themeClickListener);
        // Each radio button only forwards its click to the paired label, so tapping either view
        // runs the label's handler.
        rbLightTheme.setOnClickListener(v -> clickLightLabel(themeLight, v));
        // The lambdas capture this inflated view's widgets and this fragment. Arguments must
        // follow each select method's own parameter order, which differs between methods; for
        // example, selectGreyTheme takes darkerGrey before grey.
        themeDark.setOnClickListener(v -> selectDarkTheme(rbDark, rbLightTheme, rbGreyTheme, rbDarkerGrey, rbNone, this, v));
        rbDark.setOnClickListener(v -> clickDarkLabel(themeDark, v));
        themeGrey.setOnClickListener(v -> selectGreyTheme(rbLightTheme, rbDark, rbDarkerGrey, rbGreyTheme, rbNone, this, v));
        rbGreyTheme.setOnClickListener(v -> clickGreyLabel(themeGrey, v));
        themeDarkerGrey.setOnClickListener(v -> selectDarkerGreyTheme(rbLightTheme, rbDark, rbGreyTheme, rbDarkerGrey, rbNone, this, v));
        rbDarkerGrey.setOnClickListener(v -> clickDarkerGreyLabel(themeDarkerGrey, v));
        themeNone.setOnClickListener(v -> selectNoneTheme(rbNone, rbLightTheme, rbGreyTheme, rbDarkerGrey, rbDark, this, v));
        rbNone.setOnClickListener(v -> clickNoneLabel(themeNone, v));
        return inflate;
    }

    // Each select method stores the chosen theme, updates the radio buttons and recreates the activity to apply it.
    public static final void selectLightTheme(RadioButton light, RadioButton dark, RadioButton grey, RadioButton darkerGrey,
            RadioButton none, ThemesFragment fragment, View view) {
        // Without a store the choice is not saved, but the buttons are still updated and the
        // activity is still recreated.
        SharedPreferences sharedPreferences = SettingsStore.prefs;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("THEME", 1);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the activity rebuilt below can already read the new value.
            editor.apply();
        }
        // Every button is set explicitly, so exactly one ends checked whatever was checked before.
        light.setChecked(true);
        dark.setChecked(false);
        grey.setChecked(false);
        darkerGrey.setChecked(false);
        none.setChecked(false);
        // recreate destroys and rebuilds the activity, which runs its onCreate again.
        // requireActivity throws IllegalStateException if the fragment is no longer attached.
        fragment.requireActivity().recreate();
    }

    public static final void selectDarkTheme(RadioButton dark, RadioButton light, RadioButton grey, RadioButton darkerGrey,
            RadioButton none, ThemesFragment fragment, View view) {
        SharedPreferences sharedPreferences = SettingsStore.prefs;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("THEME", 2);
            editor.apply();
        }
        dark.setChecked(true);
        light.setChecked(false);
        grey.setChecked(false);
        darkerGrey.setChecked(false);
        none.setChecked(false);
        fragment.requireActivity().recreate();
    }

    public static final void selectGreyTheme(RadioButton light, RadioButton dark, RadioButton darkerGrey, RadioButton grey,
            RadioButton none, ThemesFragment fragment, View view) {
        SharedPreferences sharedPreferences = SettingsStore.prefs;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("THEME", 3);
            editor.apply();
        }
        light.setChecked(false);
        dark.setChecked(false);
        darkerGrey.setChecked(false);
        grey.setChecked(true);
        none.setChecked(false);
        fragment.requireActivity().recreate();
    }

    public static final void selectDarkerGreyTheme(RadioButton light, RadioButton dark, RadioButton grey, RadioButton darkerGrey,
            RadioButton none, ThemesFragment fragment, View view) {
        SharedPreferences sharedPreferences = SettingsStore.prefs;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("THEME", 4);
            editor.apply();
        }
        light.setChecked(false);
        dark.setChecked(false);
        grey.setChecked(false);
        darkerGrey.setChecked(true);
        none.setChecked(false);
        fragment.requireActivity().recreate();
    }

    public static final void selectNoneTheme(RadioButton none, RadioButton light, RadioButton grey, RadioButton darkerGrey,
            RadioButton dark, ThemesFragment fragment, View view) {
        SharedPreferences sharedPreferences = SettingsStore.prefs;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // 255 is the same value onCreateView checks "none" for and uses as the default when
            // nothing is stored.
            editor.putInt("THEME", 255);
            editor.apply();
        }
        none.setChecked(true);
        light.setChecked(false);
        grey.setChecked(false);
        darkerGrey.setChecked(false);
        dark.setChecked(false);
        fragment.requireActivity().recreate();
    }

    // Clicking a radio button forwards the click to its label.
    public static final void clickLightLabel(TextView label, View view) {
        // performClick runs the label's click listener, so a tap on a button ends in the same
        // handler as a tap on its label.
        label.performClick();
    }

    public static final void clickDarkLabel(TextView label, View view) {
        label.performClick();
    }

    public static final void clickGreyLabel(TextView label, View view) {
        label.performClick();
    }

    public static final void clickDarkerGreyLabel(TextView label, View view) {
        label.performClick();
    }

    public static final void clickNoneLabel(TextView label, View view) {
        label.performClick();
    }
}
