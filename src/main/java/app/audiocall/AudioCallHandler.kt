/*
 * Turns messages from the activity's MessageHandler into changes on the AudioCallActivity it was
 * built with. msg.what picks the branch, and msg.obj carries the payload, which each branch casts
 * to the type it expects. Call-state updates choose which screen is shown and can leave the call
 * screen. Timer messages set the call timer's base, door confirmation updates the open-door
 * button, and two messages show or hide the parallel buttons. The handler holds a reference to the
 * activity and reads and writes its fields directly.
 */
package app.audiocall

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Message
import android.os.RemoteException
import android.os.SystemClock
import android.view.View
import app.audiocall.state.CallState
import app.logger.Logger
import app.logger.MessageHandler
import ru.solnorix.vdv.R
import ru.solnorix.vdv.ui.audio_call.AudioCallActivity
import ru.solnorix.vdv.ui.main.MainActivity

@SuppressLint("HandlerLeak")
class AudioCallHandler(activity: AudioCallActivity): MessageHandler() {
    val activity: AudioCallActivity = activity

    override fun onMessageReceived(msg: Message) {
        when (msg.what) {
            // Message 9 shows the idle banner, then schedules the activity's finishRunnable after
            // hideDelayMs, so the screen closes by itself after that delay.
            9 -> {
                activity.showBannerIdle()
                activity.handler.postDelayed(activity.finishRunnable, activity.hideDelayMs)
            }
            11 -> {
                // msg.obj must be a CallState, and any other payload throws ClassCastException
                // here. The state is stored on the activity before a screen is chosen, so the show
                // methods and later messages see it.
                val state = msg.obj as CallState

                activity.callState = state
                // States 32 and 37 leave the call screen
                if (state.state == 32 || state.state == 37) {
                    activity.startActivity(Intent(activity.applicationContext, MainActivity::class.java))
                    activity.finish()
                    // Returning here skips the screen selection, the ANSWERED check and the
                    // state-35 message below.
                    return
                }
                when(activity.callState?.state) {
                    33 -> activity.showIncomingCall()
                    34, 35 -> activity.showActiveCall()
                    37 -> activity.showBannerIdle()
                    // For state 36 the screen follows previousState. 34 or 35 shows the active
                    // call and 33 the incoming call, and both set the door to CONFIRMATION, which
                    // message 13 requires. Any other previous state leaves the screen and door
                    // unchanged.
                    36 -> {
                        when(activity.callState?.previousState) {
                            34, 35 -> {
                                activity.showActiveCall()
                                activity.doorState = AudioCallActivity.DoorState.CONFIRMATION
                            }
                            33 -> {
                                activity.showIncomingCall()
                                activity.doorState = AudioCallActivity.DoorState.CONFIRMATION
                            }
                            else -> { /* Do nothing */ }
                        }
                    }
                    else -> activity.showActiveCall()
                }

                // The extra is read from the activity's current intent on each message 11. When it
                // is ANSWERED, acceptCall runs after the screen has been chosen for the new state.
                val action = activity.intent.getStringExtra("ACTION")
                if (action == "ANSWERED") {
                    Logger.instance.log(
                        activity.tag,
                        "Call accepted from audio call notification",
                        Logger.Importance.DEFAULT,
                        true
                    )
                    activity.acceptCall()
                }

                if (activity.callState?.state == 35) {
                    // In state 35, send message 10 to the service
                    try {
                        // Message.obtain takes a pooled Message with what = 10. If
                        // serviceMessenger is null, nothing is sent.
                        val message = Message.obtain(null, 10)
                        activity.serviceMessenger?.send(message)
                    } catch (e: RemoteException) {
                        Logger.instance.log(
                            activity.tag,
                            "Remote exception: ${e.message}\n${e.stackTraceToString()}",
                            Logger.Importance.HIGH,
                            true
                        )
                    }
                }
            }
            // Start call time timer
            12 -> {
                // Setting base to the current elapsed time makes the timer count from zero.
                activity.callTimer?.base = SystemClock.elapsedRealtime()
                activity.callTimer?.start()
            }
            // Continue counting timer from the given number of seconds
            8 -> {
                // msg.obj is elapsed seconds. For example, 125 gives minutes 2 and seconds 5, so
                // base moves 120000 + 5000 = 125000 ms into the past and the timer resumes from
                // 125 seconds.
                val elapsedTime = (msg.obj as Int).toLong()
                val minutes = elapsedTime / 60
                val seconds = elapsedTime % 60

                activity.callTimer?.let {
                    it.base = SystemClock.elapsedRealtime() - (minutes * 60_000 + seconds * 1000)
                }
                activity.callTimer?.start()
            }
            // Door opening confirmed
            13 -> {
                // This acts only while the door awaits confirmation, which state 36 sets.
                // Switching to OPENED means a repeated message 13 does nothing.
                if (activity.doorState == AudioCallActivity.DoorState.CONFIRMATION) {
                    activity.openDoorButton?.setImageResource(R.drawable.ic_open_door_confirmed)
                    activity.openDoorButton?.isEnabled = false
                    activity.doorState = AudioCallActivity.DoorState.OPENED
                }
            }
            // Show the button with the given index
            15 -> {
                val num = msg.obj as Int
                // Indexes 0 to 2 map to the three parallel buttons, and any other value is
                // ignored. A payload that is not an Int throws ClassCastException.
                when (num) {
                    0 -> activity.parallelButton1?.visibility = View.VISIBLE
                    1 -> activity.parallelButton2?.visibility = View.VISIBLE
                    2 -> activity.parallelButton3?.visibility = View.VISIBLE
                }
            }
            // Hide the button with the given index
            16 -> {
                val num = msg.obj as Int
                when (num) {
                    // GONE also removes the button from layout, unlike INVISIBLE.
                    0 -> activity.parallelButton1?.visibility = View.GONE
                    1 -> activity.parallelButton2?.visibility = View.GONE
                    2 -> activity.parallelButton3?.visibility = View.GONE
                }
            }
        }
    }
}
