package app.ui.settings.agc;

import java.lang.ref.WeakReference;

import app.logger.SettingsStore;
import ru.solnorix.vdv.ui.main.settings.agc.AgcFragment;

/**
 * Presenter of the AGC settings screen. It holds the fragment only weakly and stores the audio
 * source chosen there.
 */
public final class AgcPresenter {
    public final WeakReference<AgcFragment> viewRef;

    public AgcPresenter(WeakReference<AgcFragment> viewRef) {
        this.viewRef = viewRef;
    }

    /** Loads the stored record, changes only its audio source and saves it back. */
    public final void setAudioSource(int source) {
        SettingsStore.AgcSettings settings = SettingsStore.loadAgcSettings();
        settings.source = source;
        SettingsStore.saveAgcSettings(settings);
    }
}
