/*
 * Static notification helpers: one creates the message notification channel, the other cancels a
 * notification by id and, for id 2, also stops the ringtone through CallTimers.
 */
package app.audiocall.state;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import util.SdkLevel;

import ru.solnorix.vdv.R;

public final class NotificationHelper {
    public static Notification notification;

    public static final void createNotificationChannel(final Context context) {
        // Channels exist only from Android O on; on older versions the method returns without
        // doing anything.
        if (!SdkLevel.isAtLeastO()) return;

        final NotificationChannel channel = new NotificationChannel("ru.solnorix.vdv.notification_messages", context.getString(R.string.notification_message_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);

        channel.enableVibration(true);
        channel.enableLights(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing NotificationManager leaves the channel uncreated without raising an error.
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    public static final void cancelNotification(final Context context, final int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            manager.cancel(id);
        }

        // The ringtone stop runs even when the manager was null and nothing was cancelled.
        if (id == 2) {
            CallTimers.stopRingtone();
        }
    }
}
