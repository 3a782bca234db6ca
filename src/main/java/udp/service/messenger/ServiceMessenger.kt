/*
 * Receives Android Messenger messages from a bound activity and turns each message code into calls
 * on the service's call state machine. The service is reached through a weak reference, so once it
 * is collected every handler returns early. Code 0 stores the client's reply Messenger and marks
 * the call active, and code 5 clears both. Because sendToClient only delivers while callActive is
 * set, replies flow only between those two messages. Other codes save and connect servers, show an
 * incoming call, record a door opening, remove servers and report elapsed audio time.
 */
package udp.service.messenger

import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import app.audio.queue.MutedPlayer
import app.audiocall.state.CallState
import app.audiocall.state.NotificationHelper
import app.audiocall.state.Session
import app.logger.Logger
import app.logger.MessageHandler
import ru.solnorix.vdv.udp.UdpForegroundService
import java.lang.ref.WeakReference
import java.util.Calendar

class ServiceMessenger {
    val tag: String = "ServiceMessenger"

    val serviceRef: WeakReference<UdpForegroundService>
    /**
     * Reply channel set from the "MESSENGER" parcelable of a code 0 message and cleared by code 5;
     * while it is null, sendToClient sends nothing.
     */
    var clientMessenger: Messenger? = null

    /**
     * Dispatches on msg.what, and codes not listed are ignored. Handlers cast msg.obj directly, so
     * the sender must put a Bundle for codes 0 and 2, an Int for codes 3 and 12, and a Boolean for
     * code 11.
     */
    @JvmField val incomingMessenger: Messenger = Messenger(object : MessageHandler() {
        override fun onMessageReceived(msg: Message) {
            when (msg.what) {
                0 -> {
                    val callStateMachine = serviceRef.get()?.callStateMachine
                    if (callStateMachine != null) {
                        val bundle = msg.obj as Bundle
                        // A missing "ACTIVITY_ID" gives sound mode 0, the same value code 5
                        // restores on unbind.
                        val soundMode = bundle.getInt("ACTIVITY_ID", 0)
                        callStateMachine.callActive = true
                        callStateMachine.soundMode = soundMode
                        Logger.instance.debugOnly(tag, "Activity ${callStateMachine.soundMode} has bound to the service", Logger.Importance.DEFAULT, false)
                        clientMessenger = bundle.getParcelable("MESSENGER")
                        // Sends code 11 back with the state machine itself as the payload;
                        // callActive was set just above, so sendToClient does not drop it.
                        sendToClient(11, callStateMachine)
                    }
                }

                5 -> {
                    Logger.instance.debugOnly(tag, "Activity ${serviceRef.get()?.callStateMachine?.soundMode} unbinding from service", Logger.Importance.DEFAULT, false)
                    serviceRef.get()?.callStateMachine?.apply {
                        callActive = false
                        soundMode = 0
                    }
                    clientMessenger = null
                }

                2 -> {
                    val callStateMachine = serviceRef.get()?.callStateMachine ?: return
                    val bundle = msg.obj as Bundle
                    val number = bundle.getInt("SERVER_NUMBER")
                    val name = bundle.getString("ALIAS")
                    val port = bundle.getInt("PORT")
                    val host = bundle.getString("IP")
                    val login = bundle.getString("LOGIN")
                    val password = bundle.getString("PASSWORD")
                    // The server is saved only when all four strings are present; otherwise the
                    // next line connects whatever is already stored under that number, or returns
                    // if nothing is.
                    if (host != null && name != null && login != null && password != null) callStateMachine.saveServer(number, host, name, login, password, port)
                    callStateMachine.getServer(number)?.beginConnect() ?: return
                }

                12 -> {
                    val callStateMachine = serviceRef.get()?.callStateMachine ?: return
                    val server = callStateMachine.getServer(msg.obj as Int) ?: return
                    // interval and startTime both take the current time in milliseconds before the
                    // incoming call is shown.
                    server.interval = Calendar.getInstance().timeInMillis
                    server.startTime = Calendar.getInstance().timeInMillis
                    callStateMachine.showIncomingCall(server)
                }

                9 -> {
                    val callStateMachine = serviceRef.get()?.callStateMachine ?: return
                    val service = callStateMachine.serviceRef.get() ?: return
                    // State 36 is the one logged as DOOR_OPENED, so a repeated message leaves
                    // state, previousState and the ping time unchanged.
                    if (callStateMachine.state == 36) return
                    // Outside state 35, notification 2 is cancelled and the muted player resumed
                    // before the visitor is notified.
                    if (callStateMachine.state != 35) {
                        NotificationHelper.cancelNotification(service, 2)
                        MutedPlayer.resume()
                    }
                    callStateMachine.currentServer?.also { service.notifyVisitor(0, it) }
                    callStateMachine.doorOpened = true
                    callStateMachine.lastPingTime = Calendar.getInstance().timeInMillis
                    callStateMachine.ready = false
                    // previousState is captured before state is overwritten; swapping these two
                    // lines would record 36 as the previous state.
                    callStateMachine.previousState = callStateMachine.state
                    callStateMachine.state = 36
                    Logger.instance.log(callStateMachine.logTag, "State changed to DOOR_OPENED", Logger.Importance.DEFAULT, true)
                }

                3 -> {
                    val serverNumber = msg.obj as Int
                    val callStateMachine: CallState = serviceRef.get()?.callStateMachine ?: return
                    val server: Session? = callStateMachine.getServer(serverNumber)
                    val current: Session? = callStateMachine.currentServer
                    // The call is closed or refreshed only when the removed server is the
                    // current server.
                    if (current != null && server === current) {
                        if (callStateMachine.state == 33) closeConnection()
                        if (callStateMachine.state == 35) refreshConnection()
                    }
                    if (server != null) {
                        server.disconnect()
                    }
                    // After the disconnect, clearActive runs only if no non-null entry in servers
                    // still reports active; a single active server prevents it.
                    var found = false
                    for (s in callStateMachine.servers) {
                        if (s != null && s.active) {
                            found = true
                            break
                        }
                    }
                    if (!found) serviceRef.get()?.clearActive()
                }

                4 -> {
                    serviceRef.get()?.clearActive()
                }

                7 -> refreshConnection()
                8 -> closeConnection()
                // Elapsed call time in whole seconds, truncated: 65400 ms since audioStartTime is
                // sent as 65.
                10 -> sendToClient(8, ((Calendar.getInstance().timeInMillis - (serviceRef.get()?.callStateMachine ?: return).audioStartTime) / 1000).toInt())
                11 -> (serviceRef.get()?.callStateMachine ?: return).audioMuted = msg.obj as Boolean
                6 -> (serviceRef.get()?.callStateMachine ?: return).waitForSound()
            }
        }
    })

    constructor(service: WeakReference<UdpForegroundService>) {
        serviceRef = service
    }

    fun cancelConnection() {
        serviceRef.get()?.callStateMachine?.dismissCall()
    }

    fun closeConnection() {
        serviceRef.get()?.callStateMachine?.dismissCall()
    }

    fun refreshConnection() {
        // Each step re-reads the weak reference, so if the service is collected between them,
        // setIdle is skipped.
        serviceRef.get()?.callStateMachine?.dismissCall()
        serviceRef.get()?.callStateMachine?.setIdle()
    }

    /**
     * Wraps message and obj in a Message and drops it silently when the service is gone, the call
     * is not active or no client messenger is set. A RemoteException, such as one from a dead
     * client process, is logged at HIGH importance instead of being rethrown.
     */
    fun sendToClient(message: Int, obj: Any?) {
        val callStateMachine = serviceRef.get()?.callStateMachine ?: return
        if (callStateMachine.callActive) {
            try {
                clientMessenger?.send(Message.obtain(null, message, obj))
            } catch (e: RemoteException) {
                Logger.instance.log(tag, "Remote exception: ${e.message}\n$e", Logger.Importance.HIGH, true)
            }
        }
    }
}
