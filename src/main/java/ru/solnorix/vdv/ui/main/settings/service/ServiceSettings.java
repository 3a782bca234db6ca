package ru.solnorix.vdv.ui.main.settings.service;

import app.logger.SettingsStore;

/**
 * In-memory service settings of the service settings screen, read from the store when the screen
 * is created. The wake-up interval is kept in seconds as typed; the store holds milliseconds.
 */
public final class ServiceSettings {
    public final ServiceFragment fragment;
    public int sleepTime;
    public int wakeUpInterval;
    public boolean useMuted;
    public boolean pauseOnMuted;

    public ServiceSettings(ServiceFragment fragment) {
        this.fragment = fragment;
        load();
    }

    /** Reads the stored settings. */
    public void load() {
        SettingsStore.Settings stored = SettingsStore.load();
        this.sleepTime = stored.sleepTime;
        // Any negative value (no interval: the default -1, or -1000 once saved) shows as -1.
        this.wakeUpInterval = stored.wakeUpInterval < 0 ? -1 : stored.wakeUpInterval / 1000;
        this.useMuted = stored.useMutedPlayer;
        this.pauseOnMuted = stored.pauseMutedPlayer;
    }
}
