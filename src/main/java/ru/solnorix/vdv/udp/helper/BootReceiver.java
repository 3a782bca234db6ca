package ru.solnorix.vdv.udp.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import app.logger.SettingsStore;

import ru.solnorix.vdv.udp.UdpForegroundService;
import ru.solnorix.vdv.ui.main.MainActivity;

/**
 * Starts UdpForegroundService when the phone has booted, if "Start automatically" (AUTOSTART) is set.
 * Without SERVER_NUMBER the service connects every enabled server.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            return;
        MainActivity.setUp(context);
        SharedPreferences prefs = SettingsStore.prefs;
        if (prefs != null && prefs.getBoolean("AUTOSTART", false)) {
            ContextCompat.startForegroundService(context,
                    new Intent(context, UdpForegroundService.class).putExtra("AUTOSTART", true));
        }
    }
}
