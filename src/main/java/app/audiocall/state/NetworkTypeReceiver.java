/*
 * Watches connectivity broadcasts and reconnects sessions when the active network changes to Wi-Fi
 * or mobile data from a different state. On such a change, every active session of the service's
 * call state machine is marked not ready, the client is notified and the session starts connecting
 * again. lastNetworkType remembers the last type acted on, so a repeat broadcast of the same type
 * does nothing.
 */
package app.audiocall.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;

import app.logger.Logger;
import ru.solnorix.vdv.udp.UdpForegroundService;

public final class NetworkTypeReceiver extends BroadcastReceiver {
    public final String logTag;
    /**
     * Starts true, so the first broadcast after construction is dropped without looking at the
     * network.
     */
    public boolean ignoreNext;
    /**
     * -1 means no known type; it is set back to -1 whenever no network is active.
     */
    public int lastNetworkType;
    public final WeakReference<UdpForegroundService> serviceRef;

    public NetworkTypeReceiver(final WeakReference<UdpForegroundService> serviceRef) {
        super();

        this.serviceRef = serviceRef;
        this.logTag = "NetworkTypeReceiver";
        this.lastNetworkType = -1;
        this.ignoreNext = true;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (this.ignoreNext) {
            this.ignoreNext = false;
            return;
        }

        final Object systemService = context.getSystemService("connectivity");

        final ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;

        if (connectivityManager == null) {
            Logger.log$default(Logger.instance, "BroadcastReceivers", "Connectivity manager is null", Logger.Importance.HIGH, false, 8);

            return;
        }

        if (connectivityManager.getActiveNetworkInfo() == null) {
            Logger.instance.log("BroadcastReceivers", "Network not connected", Logger.Importance.HIGH, true);

            // Resetting makes a return to the same type count as a change: Wi-Fi (1), then none
            // (-1), then Wi-Fi (1) reconnects, while Wi-Fi followed by Wi-Fi does not. Types other
            // than 0 and 1 neither reconnect nor update this field.
            this.lastNetworkType = -1;

            return;
        }

        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        final Integer type = info != null ? info.getType() : null;

        // Type 1 is Wi-Fi, type 0 is mobile data
        if (type != null && type == 1 && lastNetworkType != 1 || type != null && type == 0 && lastNetworkType != 0) {
            // Recorded before the service check, so if the service is already gone this change is
            // consumed and not retried later.
            lastNetworkType = type;

            Logger.log$default(Logger.instance, logTag, "Network connection has changed, recreating socket and reconnecting", null, true, 4);

            final UdpForegroundService service = this.serviceRef.get();

            if (service == null) {
                return;
            }

            final CallState callStateMachine = service.callStateMachine;

            for (final Session session : callStateMachine.servers) {
                if (session != null && session.active) {
                    session.ready = false;

                    // Runs once per active session, with ready cleared before the client is told
                    // and before the reconnect begins.
                    service.serviceMessenger.sendToClient(11, callStateMachine);
                    session.beginConnect();
                }
            }
        }
    }
}
