/*
 * Keeps up a recurring wake-up chain for UdpForegroundService. Each time the alarm fires,
 * onReceive sets the next exact alarm 45 minutes ahead and starts the service if its isRunning
 * flag is false. scheduleRetryAlarm sets an alarm one minute ahead, and cancelAlarm removes it.
 * All three use the PendingIntent from createAlarmIntent, so a new alarm replaces the pending one
 * and cancel removes whichever one was set.
 */
package ru.solnorix.vdv.udp.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.logger.Logger;

import util.SdkLevel;

import ru.solnorix.vdv.udp.UdpForegroundService;
import ru.solnorix.vdv.ui.main.MainActivity;

public final class WakeUpAlarm extends BroadcastReceiver {

    public static final void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(createAlarmIntent(context));
        }
    }

    public static final void scheduleRetryAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setExactAndAllowWhileIdle exists from API 23 and fires even in Doze; older versions fall
        // back to setExact.
        if (SdkLevel.isAtLeastM()) {
            if (alarmManager != null) {
                // 3600000 / 60 = 60000 ms, one minute from now.
                long triggerTime = System.currentTimeMillis() + (3600000 / 60);
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        triggerTime, createAlarmIntent(context));
            }
        } else if (alarmManager != null) {
            long triggerTime = System.currentTimeMillis() + (3600000 / 60);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    triggerTime, createAlarmIntent(context));
        }
    }

    /**
     * Every call uses the same request code 256 and the same explicit intent, so each returned
     * PendingIntent matches the others for both set and cancel.
     */
    public static final PendingIntent createAlarmIntent(Context context) {
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context,
                256,
                new Intent(context, WakeUpAlarm.class),
                0
        );
        return alarmIntent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a context no next alarm is set, so the chain ends here.
        if (context == null)
            return;
        MainActivity.setUp(context);

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (SdkLevel.isAtLeastM()) {
            if (alarmManager != null) {
                // 2700000 ms is 45 minutes; rearming on every delivery is what makes the alarm
                // repeat.
                long triggerTime = System.currentTimeMillis() + 2700000;
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        triggerTime, createAlarmIntent(context));
            }
        } else if (alarmManager != null) {
            long triggerTime = System.currentTimeMillis() + 2700000;
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    triggerTime, createAlarmIntent(context));
        }

        // Mask 4 leaves the importance at its default
        Logger.log$default(Logger.instance, "WakeUpAlarm", "Woke up. Service alive: " +
                UdpForegroundService.isRunning, null, true, 4);

        if (!UdpForegroundService.isRunning) {
            // ContextCompat uses startForegroundService on API 26 and above, and startService
            // before that.
            ContextCompat.startForegroundService(context,
                    new Intent(context, UdpForegroundService.class));
        }
    }
}
