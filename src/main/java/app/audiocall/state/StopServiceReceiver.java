/*
 * Calls clearActive on the service when the stop-service broadcast arrives, provided the weak
 * reference still holds the service.
 */
package app.audiocall.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

import ru.solnorix.vdv.udp.UdpForegroundService;

public final class StopServiceReceiver extends BroadcastReceiver {
    public final WeakReference<UdpForegroundService> serviceRef;

    public StopServiceReceiver(final WeakReference<UdpForegroundService> serviceRef) {
        super();

        this.serviceRef = serviceRef;
    }

    @Override
    public void onReceive(final Context textContext, final Intent textIntent) {
        final UdpForegroundService service = this.serviceRef.get();

        // Does nothing once the service has been collected.
        if (service != null) {
            service.clearActive();
        }
    }
}
