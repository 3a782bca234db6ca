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
        SettingsStore.Settings stored = SettingsStore.load();
        this.sleepTime = stored.sleepTime;
        // -1 (the default, no interval) is kept as it is.
        this.wakeUpInterval = stored.wakeUpInterval < 0 ? stored.wakeUpInterval : stored.wakeUpInterval / 1000;
        this.useMuted = stored.useMutedPlayer;
        this.pauseOnMuted = stored.pauseMutedPlayer;
    }
}
