/*
 * Holds process-wide static references to the three broadcast receivers, a registered flag for
 * each, and the intent filters for the audio call and stop service actions. unregisterReceivers
 * tears the receivers down against the given service in a fixed order: call, network, then stop.
 * Afterwards every flag is false and every reference null, whatever happened along the way.
 */
package app.audiocall.state;

import android.content.IntentFilter;

import ru.solnorix.vdv.udp.UdpForegroundService;

public final class ReceiverRegistry {
    public static final IntentFilter audioCallFilter = new IntentFilter("ru.solnorix.vdv.audio_call");
    public static final IntentFilter stopServiceFilter = new IntentFilter("ru.solnorix.vdv.stop_service");
    public static NetworkTypeReceiver networkReceiver;
    public static StopServiceReceiver stopReceiver;
    public static CallActionReceiver callReceiver;
    public static boolean networkReceiverRegistered;
    public static boolean stopReceiverRegistered;
    public static boolean callReceiverRegistered;

    public static final void unregisterReceivers(final UdpForegroundService service) {
        if (callReceiverRegistered) {
            final CallActionReceiver receiver = callReceiver;

            if (receiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver not registered
                // on this context; it is swallowed so the remaining receivers are still torn down.
                try {
                    service.unregisterReceiver(receiver);
                } catch (final IllegalArgumentException ignored) {

                }
            }
        }

        // Cleared even when the flag was false or the receiver null, so calling the method twice
        // leaves the same end state.
        callReceiverRegistered = false;
        callReceiver = null;

        if (networkReceiverRegistered) {
            final NetworkTypeReceiver networkReceiver = ReceiverRegistry.networkReceiver;

            if (networkReceiver != null) {
                try {
                    service.unregisterReceiver(networkReceiver);
                } catch (final IllegalArgumentException ignored) {

                }
            }
        }

        networkReceiverRegistered = false;
        // The receivers are dropped, so a later start (a new service) must create new ones.
        networkReceiver = null;

        if (stopReceiverRegistered) {
            final StopServiceReceiver stopReceiver = ReceiverRegistry.stopReceiver;

            if (stopReceiver != null) {
                try {
                    service.unregisterReceiver(stopReceiver);
                } catch (final IllegalArgumentException ignored) {

                }
            }
        }

        stopReceiverRegistered = false;
        stopReceiver = null;
    }
}
