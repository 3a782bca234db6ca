/*
 * Handles taps on the audio call notification. Each broadcast carries an ACTION extra, and the
 * receiver either opens AudioCallActivity with the current session's version as IMAGE_NUMBER or
 * posts a numeric message to the service's own incoming messenger. The service is held only
 * weakly, so each broadcast first checks that it still exists and does nothing once it is gone. A
 * RemoteException from a send is logged, not rethrown.
 */
package app.audiocall.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

import app.logger.Logger;
import ru.solnorix.vdv.udp.UdpForegroundService;
import ru.solnorix.vdv.ui.audio_call.AudioCallActivity;

public final class CallActionReceiver extends BroadcastReceiver {
    /**
     * Weak, so that a registered receiver does not keep the service reachable; get() returns null
     * once the service has been collected.
     */
    public final WeakReference<UdpForegroundService> serviceRef;

    public CallActionReceiver(final WeakReference<UdpForegroundService> serviceRef) {
        super();

        this.serviceRef = serviceRef;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final UdpForegroundService service = serviceRef.get();

        if (service == null) {
            return;
        }

        final CallState callStateMachine = service.callStateMachine;
        final String action = intent.getStringExtra("ACTION");

        // A broadcast without an ACTION extra is ignored, as is any unknown action in the default
        // branch.
        if (action == null) {
            return;
        }

        try {
            switch (action) {
                case "ANSWERED":
                    // This path always launches the activity and, unlike OPEN_ACTIVITY, also puts
                    // ACTION=ANSWERED on the activity intent.
                    Intent activityIntent = (new Intent(context, AudioCallActivity.class)).addFlags(268435456);
                    activityIntent.putExtra("ACTION", "ANSWERED");

                    Session server = service.callStateMachine.currentServer;

                    // Boxed Integer, so the IMAGE_NUMBER extra is put as null when there is no
                    // current session.
                    Integer imageNumber = null;

                    if (server != null) {
                        imageNumber = server.version;
                    }

                    activityIntent.putExtra("IMAGE_NUMBER", imageNumber);

                    service.startActivity(activityIntent);
                    return;
                case "OPEN_ACTIVITY":
                    // No activity is started while a call is active in sound mode 2.
                    if (callStateMachine.callActive && callStateMachine.soundMode == 2) {
                        return;
                    }

                    activityIntent = (new Intent(context, AudioCallActivity.class)).addFlags(268435456);

                    server = service.callStateMachine.currentServer;

                    imageNumber = null;

                    if (server != null) {
                        imageNumber = server.version;
                    }

                    activityIntent.putExtra("IMAGE_NUMBER", imageNumber);

                    service.startActivity(activityIntent);
                    return;
                case "DOOR_OPENED":
                    Logger.log$default(Logger.instance, "BroadcastReceivers", "Open door action tapped on the audio call notification", null, true, 4);

                    service.serviceMessenger.incomingMessenger.send(Message.obtain(null, 9));
                    return;
                case "DISMISSED":
                    // Both branches log the same text and differ only in the message code: 7 in
                    // state 35, 8 in any other state.
                    if (callStateMachine.state != 35) {
                        Logger.log$default(Logger.instance, "BroadcastReceivers", "Dismiss action tapped on the audio call notification", null, true, 4);

                        service.serviceMessenger.incomingMessenger.send(Message.obtain(null, 8));
                        return;
                    }

                    Logger.log$default(Logger.instance, "BroadcastReceivers", "Dismiss action tapped on the audio call notification", null, true, 4);

                    service.serviceMessenger.incomingMessenger.send(Message.obtain(null, 7));
                    return;
                default:
                    return;
            }
        } catch (RemoteException exception) {
            // Only the messenger sends can raise this; the activity branches return before
            // reaching the catch on success.
            Logger.instance.log("BroadcastReceivers", "Remote exception: " + exception + '\n' + exception, Logger.Importance.HIGH, true);
        }
    }
}
