/*
 * The constructor captures the five radio buttons and the fragment. On each click they are handed,
 * with the clicked view, to the static ThemesFragment.selectLightTheme, which does all the work.
 */
package app.ui.settings.themes;

import android.view.View;
import android.widget.RadioButton;

import ru.solnorix.vdv.ui.main.settings.themes.ThemesFragment;

/**
 * Click handler of the light theme label: selects the light theme with the screen's five radio
 * buttons.
 */
public final class ThemeClickListener implements View.OnClickListener {
    /**
     * The buttons are kept so the static selector can update all five together on every click, not
     * only the clicked one.
     */
    private final RadioButton light;
    private final RadioButton dark;
    private final RadioButton grey;
    private final RadioButton darkerGrey;
    private final RadioButton none;
    private final ThemesFragment fragment;

    public ThemeClickListener(RadioButton light, RadioButton dark, RadioButton grey, RadioButton darkerGrey,
            RadioButton none, ThemesFragment fragment) {
        this.light = light;
        this.dark = dark;
        this.grey = grey;
        this.darkerGrey = darkerGrey;
        this.none = none;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The clicked view is passed along as well, so the selector can tell which control fired.
        ThemesFragment.selectLightTheme(light, dark, grey, darkerGrey, none, fragment, view);
    }
}
