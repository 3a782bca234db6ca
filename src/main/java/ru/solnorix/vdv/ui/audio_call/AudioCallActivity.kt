/*
 * Runs the screen for one incoming or active audio call. It wakes and unlocks the device, shows
 * the caller address and a banner, and lets the user accept or reject by dragging, hang up, open
 * the door, toggle the speaker, record the dialog or switch to another server. Accept, hang-up,
 * reject, door, speaker and server-switch requests go as numbered Messages to the bound
 * UdpForegroundService, and replies come back through replyMessenger to an AudioCallHandler that
 * holds this activity. The screen moves between three layouts, showIncomingCall, showActiveCall
 * and showBannerIdle, which toggle the same views and the callStarted and arrowAnimationPlaying
 * flags. The service binding, proximity listener and wake locks are taken in onResume and given
 * back in onPause, and audioManager is first assigned in onResume, so acceptCall and the speaker
 * button rely on onResume having run.
 */
package ru.solnorix.vdv.ui.audio_call

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.os.RemoteException
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.collect
import app.audiocall.AudioCallHandler
import app.audiocall.AudioCallViewModel
import app.audiocall.state.CallState
import app.logger.Logger
import app.logger.SettingsStore
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.solnorix.vdv.R
import ru.solnorix.vdv.helper.FsHelper
import ru.solnorix.vdv.udp.UdpForegroundService

/**
 * Implements OnClickListener for the tap buttons and SensorEventListener for the proximity sensor;
 * the accept and reject sliders use touchListener instead.
 */
class AudioCallActivity : AppCompatActivity(), View.OnClickListener, SensorEventListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock switch the screen on; the lock is timed
        // at WAKE_TIME (3000 ms), so it lapses by itself if onPause never releases it.
        @Suppress("DEPRECATION")
        (getSystemService(Context.POWER_SERVICE) as PowerManager).run {
            screenWakeLock =
                @Suppress("DEPRECATION")
                newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.SCREEN_BRIGHT_WAKE_LOCK, ":ScreenOnWakeLock")
        }
        screenWakeLock?.acquire(WAKE_TIME)

        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The same bits are passed as value and mask, so exactly these flags are set: show over
        // the lock screen, turn the display on, ignore cheek presses and go fullscreen.
        @Suppress("DEPRECATION")
        window.setFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.new_activity_audio_call)
        callTimer = findViewById(R.id.chronometer)

        // Every view field is nullable and used with ?., so an id missing from the layout leaves
        // its field null and all updates to it are skipped.
        acceptCallButton = findViewById(R.id.btAcceptCall)
        dismissCallButton = findViewById(R.id.btDismissCall)
        dismissCenterButton = findViewById(R.id.btDismissCallCenter)
        openDoorButton = findViewById(R.id.btOpenDoor)
        recordButton = findViewById(R.id.btRec)
        speakerButton = findViewById(R.id.btSpeaker)
        parallelButton1 = findViewById(R.id.btParallelCall1)
        parallelButton2 = findViewById(R.id.btParallelCall2)
        parallelButton3 = findViewById(R.id.btParallelCall3)
        acceptArrow1 = findViewById(R.id.arrowAcceptCall1)
        acceptArrow2 = findViewById(R.id.arrowAcceptCall2)
        acceptArrow3 = findViewById(R.id.arrowAcceptCall3)
        dismissArrow1 = findViewById(R.id.arrowDismissCall1)
        dismissArrow2 = findViewById(R.id.arrowDismissCall2)
        dismissArrow3 = findViewById(R.id.arrowDismissCall3)
        bannerImage = findViewById(R.id.imgBanner)

        // event Listeners
        acceptCallButton?.setOnTouchListener(touchListener)
        // The two call buttons get a touch listener rather than a click listener, because they are
        // dragged sideways to act.
        dismissCallButton?.setOnTouchListener(touchListener)
        dismissCenterButton?.setOnClickListener(this)
        openDoorButton?.setOnClickListener(this)
        recordButton?.setOnClickListener(this)
        speakerButton?.setOnClickListener(this)
        parallelButton1?.setOnClickListener(this)
        parallelButton2?.setOnClickListener(this)
        parallelButton3?.setOnClickListener(this)

        // Setting servers names
        val server1Name = SettingsStore.loadPrimaryServerCredentials().alias
        val server2Name = SettingsStore.loadSecondaryServerCredentials().alias
        val server3Name = SettingsStore.loadTertiaryServerCredentials().alias
        // An empty alias falls back to a generic label, for example an alias of "" gives
        // R.string.server1 on the first button.
        parallelButton1?.text =
            if (server1Name == "")
                getString(R.string.server1)
            else
                server1Name
        parallelButton2?.text =
            if (server2Name == "")
                getString(R.string.server2)
            else
                server2Name
        parallelButton3?.text =
            if (server3Name == "")
                getString(R.string.server3)
            else
                server3Name

        findViewById<TextView>(R.id.tvAddress).also {
            // A missing ADDRESS extra yields null, which leaves the TextView empty.
            it?.text = intent.getStringExtra("ADDRESS")
        }

        callTimer?.setOnChronometerTickListener {
            callTimer = it
        }

        // Sets the incoming-call layout and starts the arrow animation before any service reply
        // arrives.
        showIncomingCall()
        Messenger(AudioCallHandler(this))

        // Banner
        Logger.instance.debugOnly(tag, "Requesting banner in onCreate. Server state: ${callState?.state}", Logger.Importance.MEDIUM, false)
        // IMAGE_NUMBER defaults to 0 when the extra is absent, and unlike onNewIntent this call is
        // made even for 0.
        bannerProvider.prepareBanner(
            this,
            intent.getIntExtra("IMAGE_NUMBER", 0),
        )

        // Collects while the lifecycle is at least CREATED; a null uri is skipped, so the previous
        // image stays, and a set image is what lets showBannerIdle show the banner instead of
        // finishing.
        lifecycleScope.launchWhenCreated {
            bannerProvider.banner.collect { uri ->
                if (uri != null) {
                    bannerImage?.setImageURI(uri)
                }
            }
        }

        // Proximity sensor
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // getDefaultSensor returns null on devices without a proximity sensor; proximitySensor
        // then stays null for registration in onResume and unregistration in onPause.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    }

    override fun onNewIntent(newIntent: Intent?) {
        // The action is read from the new intent before the activity's intent is replaced below.
        val action = newIntent?.getStringExtra("ACTION")

        // Each new intent resets the screen to the incoming layout, even while a call is active.
        showIncomingCall()
        // Replacing intent matters because the record button later reads ADDRESS from it to name
        // the recording files.
        intent = newIntent
        val newBannerImage = intent?.getIntExtra("IMAGE_NUMBER", 0)?: 0
        findViewById<TextView>(R.id.tvAddress)?.text = newIntent?.getStringExtra("ADDRESS")
        // Only a nonzero IMAGE_NUMBER requests a new banner, so an intent without one keeps the
        // current image.
        if (newBannerImage != 0) {
            Logger.instance.debugOnly(
                tag,
                "Requesting new banner: $newBannerImage. Server state: ${callState?.state}",
                Logger.Importance.MEDIUM, false)
            bannerProvider.prepareBanner(this, newBannerImage)
        }
        // ANSWERED accepts the call only when callState is non-null; any other action value is
        // ignored.
        if (action != null) {
            when (action) {
                "ANSWERED" -> if (callState != null) {
                    Logger.instance.log(tag, "Received new intent with call accept action. Accepted call from audio call notification", Logger.Importance.DEFAULT, true)
                    acceptCall()
                }
            }
        }
        super.onNewIntent(newIntent)
    }

    override fun onSensorChanged(sensorEvent: SensorEvent) {
        if (sensorEvent.sensor.type == Sensor.TYPE_PROXIMITY) {
            // values[0] is the reported distance; a reading of 0 blocks all touches on the window,
            // for example against the cheek, and a reading of 5 clears the block.
            if (sensorEvent.values[0] <= 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btDismissCallCenter -> {
                Logger.instance.log(tag, "Dismiss call center clicked", Logger.Importance.DEFAULT, true)
                dismissCall()
            }
            R.id.btOpenDoor -> {
                Logger.instance.log(tag, "Open door clicked", Logger.Importance.DEFAULT, true)
                try {
                    // Request to open the door
                    if (serviceBound) serviceMessenger?.send(Message.obtain(null, 9))

                    // Before the call is accepted, opening the door removes the accept and reject
                    // controls and the record button; clearing arrowAnimationPlaying stops
                    // arrowAnimator from reposting itself.
                    if (!callStarted) {
                        acceptCallButton?.visibility = View.GONE
                        dismissCallButton?.visibility = View.GONE
                        arrowAnimationPlaying = false
                        acceptArrow1?.visibility = View.GONE
                        acceptArrow2?.visibility = View.GONE
                        acceptArrow3?.visibility = View.GONE
                        dismissArrow1?.visibility = View.GONE
                        dismissArrow2?.visibility = View.GONE
                        dismissArrow3?.visibility = View.GONE
                        recordButton?.visibility = View.GONE
                    }

                    // The button stays disabled, which blocks repeated requests, until
                    // resetDoorRunnable runs motorOpenDelayMs (3000 ms) later.
                    openDoorButton?.setImageResource(R.drawable.ic_open_door_request)
                    openDoorButton?.isEnabled = false
                    handler.postDelayed(resetDoorRunnable, motorOpenDelayMs)
                    doorState = DoorState.CONFIRMATION
                } catch (e: RemoteException) {
                    Logger.instance.log(tag, "Remote exception: ${e.message}\n${e.stackTraceToString()}", Logger.Importance.HIGH, true)
                }
            }
            R.id.btSpeaker -> {
                try {
                    // Message 11 switches the audio path to or from the speaker
                    if (speakerOn) {
                        speakerOn = false
                        serviceMessenger?.send(Message.obtain(null, 11, false))
                        speakerButton?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_speaker_off))
                        audioManager.isSpeakerphoneOn = false
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)
                    } else {
                        speakerOn = true
                        serviceMessenger?.send(Message.obtain(null, 11, true))
                        speakerButton?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_speaker_on))
                        audioManager.isSpeakerphoneOn = true
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)
                    }
                } catch (e: RemoteException) {
                    Logger.instance.log(tag, "Remote exception: ${e.message}\n${e.stackTraceToString()}", Logger.Importance.HIGH, true)
                }
            }
            R.id.btRec -> {
                // FsHelper.outStreamEnabled is the only thing deciding whether this tap starts or
                // stops a recording.
                if (!FsHelper.outStreamEnabled) {
                    run initRecord@{
                        val intent = intent
                        val dir: File
                        // Files are named "<ADDRESS>_<yyyy_MM_dd_HH_mm_ss>" with "_IN" and "_OUT"
                        // temporaries beside it; a missing ADDRESS extra puts the text "null" in
                        // front through the string template.
                        val fileDate = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(Date())
                        val addressName = intent.getStringExtra("ADDRESS")
                        val filePath = "${addressName}_$fileDate"
                        dir = File(FsHelper.recordsDir)
                        // If the records directory cannot be created, a toast is shown and the
                        // block is left with the flag still false, so the next tap tries again.
                        if (!dir.exists()) {
                            if (!dir.mkdirs()) {
                                Toast.makeText(this, getString(R.string.cantMakeAudioRecord), Toast.LENGTH_LONG).show()
                                return@initRecord
                            }
                        }
                        // These FsHelper fields are shared state that the stop branch, mergeInOut
                        // and convertToWav read later.
                        FsHelper.mergedOutputFile = File(dir, filePath)
                        FsHelper.inputFile1 = File(dir, "${filePath}_IN")
                        FsHelper.inputFile2 = File(dir, "${filePath}_OUT")

                        if (!FsHelper.inputFile1.exists()) {
                            try {
                                if (!FsHelper.inputFile1.createNewFile()) {
                                    Toast.makeText(this, getString(R.string.cantMakeAudioRecord), Toast.LENGTH_LONG).show()
                                    return@initRecord
                                }
                            } catch (e: IOException) {
                                Logger.instance.log("FileSystemHelper", "Function initDialogRecord. IO exception: ${e}", Logger.Importance.HIGH, false)
                            }
                        }

                        if (!FsHelper.inputFile2.exists()) {
                            try {
                                if (!FsHelper.inputFile2.createNewFile()) {
                                    Toast.makeText(this, getString(R.string.cantMakeAudioRecord), Toast.LENGTH_LONG).show()
                                }
                            } catch (e: IOException) {
                                Logger.instance.log("FileSystemHelper", "Function initDialogRecord. IO exception: ${e}", Logger.Importance.HIGH, false)
                            }
                        }
                        try {
                            // inputFile1 (_IN) is written through inStream and inputFile2
                            // (_OUT) through outStream.
                            FsHelper.inStream = DataOutputStream(BufferedOutputStream(FileOutputStream(FsHelper.inputFile1)))
                            FsHelper.outStream = DataOutputStream(BufferedOutputStream(FileOutputStream(FsHelper.inputFile2)))
                        } catch (e: FileNotFoundException) {
                            Logger.instance.log("FileSystemHelper", "Function initDialogRecord. File not found exception: ${e}", Logger.Importance.HIGH, false)
                            return@initRecord
                        }
                        // The flag is set only after both streams opened, so the next tap takes
                        // the stop branch below.
                        FsHelper.outStreamEnabled = true
                        recordButton?.setImageResource(R.drawable.ic_rec_on)
                        recordButton?.contentDescription = "btSaveDialog_Recording"
                    }
                } else {
                    // Stop order matters: both streams are closed first so buffered data is
                    // flushed, then merged into mergedOutputFile, converted to a file with the
                    // same path plus ".wav", and only then are the temporaries deleted.
                    try {
                        FsHelper.outStreamEnabled = false
                        FsHelper.inStream.close()
                        FsHelper.outStream.close()
                        FsHelper.mergeInOut()
                        FsHelper.convertToWav(FsHelper.mergedOutputFile, File(FsHelper.mergedOutputFile.path + ".wav"))
                        // The && chain stops at the first failed delete, so the remaining files
                        // are left in place and the toast appears; an IOException earlier skips
                        // the deletes, but the button is still reset below.
                        if (!(FsHelper.inputFile2.delete() && FsHelper.inputFile1.delete() && FsHelper.mergedOutputFile.delete()))
                            Toast.makeText(this, getString(R.string.temporaryFileDeletionFailed), Toast.LENGTH_LONG).show()
                    } catch (e: IOException) {
                        Logger.instance.log("FileSystemHelper", "Function finishDialogRecord. IO exception: ${e}", Logger.Importance.HIGH, false)
                    }
                    recordButton?.setImageResource(R.drawable.ic_rec)
                    recordButton?.contentDescription = "btSaveDialog_NotRecording"
                }
            }
            // The three parallel buttons map to server indexes 0, 1 and 2.
            R.id.btParallelCall1 -> switchServer(0)
            R.id.btParallelCall2 -> switchServer(1)
            R.id.btParallelCall3 -> switchServer(2)
        }
    }

    /**
     * finish() only schedules the end of the activity, so the following send still runs;
     * serverNumber travels as a boxed Int in Message.obj.
     */
    private fun switchServer(serverNumber: Int) {
        try {
            finish()
            Logger.instance.log(tag, "Switching server", Logger.Importance.DEFAULT, true)
            serviceMessenger?.send(
                Message.obtain(
                    null,
                    12,
                    serverNumber
                )
            )
        } catch (e: RemoteException) {
            Logger.instance.log(
                tag,
                "Remote exception: ${e.message}\n${e.stackTraceToString()}",
                Logger.Importance.HIGH,
                true
            )
            return
        }
    }

    /**
     * Log tag used by every Logger call in this class.
     */
    val tag = "AudioCallActivity"
    private lateinit var sensorManager: SensorManager
    private var proximitySensor: Sensor? = null
    var callTimer: Chronometer? = null
    /**
     * Read for state and previousState by acceptCall, dismissCall and resetDoorRunnable; nothing
     * in this class assigns it, and while it is null those methods send no call message.
     */
    var callState: CallState? = null
    private var acceptCallButton: ImageButton? = null
    private var dismissCallButton: ImageButton? = null
    private var dismissCenterButton: ImageButton? = null
    var openDoorButton: ImageButton? = null
    private var recordButton: ImageButton? = null
    private var speakerButton: ImageButton? = null
    private var acceptArrow1: ImageView? = null
    private var acceptArrow2: ImageView? = null
    private var acceptArrow3: ImageView? = null
    private var dismissArrow1: ImageView? = null
    private var dismissArrow2: ImageView? = null
    private var dismissArrow3: ImageView? = null
    private var bannerImage: ImageView? = null
    var parallelButton1: Button? = null
    var parallelButton2: Button? = null
    var parallelButton3: Button? = null
    private lateinit var audioManager: AudioManager
    private var audioWakeLock: PowerManager.WakeLock? = null
    private var screenWakeLock: PowerManager.WakeLock? = null

    /**
     * Set by serviceConnection and cleared in onPause before unbinding; most senders check it
     * before using serviceMessenger.
     */
    private var serviceBound = false
    private var callStarted = false // Если true, то вызов уже принят
    private var speakerOn = false
    /**
     * Bound to the main looper, so every posted Runnable here touches views on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Delay in milliseconds between showing the idle banner and finishing the activity.
     */
    val hideDelayMs = 3000L
    /**
     * Delay in milliseconds before the door button is enabled again after a door request.
     */
    private val motorOpenDelayMs = 3000L
    private var arrowAnimationPlaying = false
    /**
     * Position of a call button at ACTION_DOWN, restored at ACTION_UP so the slider snaps back.
     */
    private var touchX = 0.0f
    private var touchY = 0.0f
    /**
     * Null until the service connects and again after it disconnects.
     */
    var serviceMessenger: Messenger? = null

    /**
     * The door click sets CONFIRMATION; showIncomingCall and resetDoorRunnable set NOT_OPENED.
     */
    enum class DoorState { NOT_OPENED, CONFIRMATION, OPENED }

    /**
     * Passed to the service at registration, so messages from the service reach an
     * AudioCallHandler holding this activity.
     */
    private val replyMessenger = Messenger(AudioCallHandler(this))

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(component: ComponentName, binder: IBinder) {
            // Wraps the service's binder so Messages can be sent to its handler.
            serviceMessenger = Messenger(binder)
            serviceBound = true
            try {
                // Register this activity's messenger at the service
                val msg = Message.obtain(null, 0, Bundle().apply {
                    // The registration Bundle carries the reply messenger under "MESSENGER" and
                    // the screen id 2 under "ACTIVITY_ID".
                    putParcelable("MESSENGER", replyMessenger)
                    putInt("ACTIVITY_ID", 2)
                })
                serviceMessenger?.send(msg)
            } catch (e: RemoteException) {
                Logger.instance.log(tag, "Remote exception: ${e.message}\n${e.stackTraceToString()}", Logger.Importance.HIGH, true)
            }
        }

        override fun onServiceDisconnected(component: ComponentName) {
            // Clearing both fields stops the guarded sends until the next connection.
            serviceMessenger = null
            serviceBound = false
        }
    }

    var doorState = DoorState.NOT_OPENED
    /**
     * Supplies the banner flow collected in onCreate; prepareBanner triggers new values.
     */
    private val bannerProvider = AudioCallViewModel()

    /**
     * The UI switches to the active layout and the earpiece whatever the state, but message 6 is
     * sent only when the state is 33 and the service is bound.
     */
    fun acceptCall() {
        @Suppress("DEPRECATION")
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)
        audioManager.isSpeakerphoneOn = false
        showActiveCall()

        // Безопасное получение состояния
        val state = callState?.state
        if (state == 33) {
            // Answer the incoming call
            if (serviceBound) try {
                serviceMessenger?.send(Message.obtain(null, 6))
            } catch (e: RemoteException) {
                Logger.instance.log(tag, "Remote exception: ${e.message}\n${e.stackTraceToString()}", Logger.Importance.HIGH, true)
            }
        }
    }

    /**
     * Called from acceptCall; it hides the slider controls and shows the in-call buttons and the
     * timer.
     */
    fun showActiveCall() {
        callStarted = true
        recordButton?.visibility = View.VISIBLE
        speakerButton?.visibility = View.VISIBLE
        openDoorButton?.visibility = View.VISIBLE
        acceptCallButton?.visibility = View.GONE
        dismissCallButton?.visibility = View.GONE
        dismissCenterButton?.visibility = View.VISIBLE

        acceptArrow1?.visibility = View.GONE
        acceptArrow2?.visibility = View.GONE
        acceptArrow3?.visibility = View.GONE
        dismissArrow1?.visibility = View.GONE
        dismissArrow2?.visibility = View.GONE
        dismissArrow3?.visibility = View.GONE

        // Setting base to the current elapsed time makes the chronometer count from 00:00 on every
        // accept.
        callTimer?.base = SystemClock.elapsedRealtime()
        callTimer?.visibility = View.VISIBLE
        callTimer?.start()

        bannerImage?.visibility = View.GONE
        arrowAnimationPlaying = false
    }

    /**
     * States 34, 35 and 36 send message 7 and state 33 sends message 8; any other state, or a null
     * callState, sends nothing, yet the screen still closes.
     */
    private fun dismissCall() {
        try {
            val state = callState?.state
            if (
                state == 35 ||
                state == 36 ||
                state == 34
            ) {
                // Hang up
                if (serviceBound) serviceMessenger?.send(Message.obtain(null, 7))
            } else if (state == 33) {
                // Reject the incoming call
                if (serviceBound) serviceMessenger?.send(Message.obtain(null, 8))
            }
        } catch (e: RemoteException) {
            Logger.instance.log(tag, "Remote exception: ${e.message}\n${e.stackTraceToString()}", Logger.Importance.HIGH, true)
        }
        // showBannerIdle finishes at once when no banner image is loaded, otherwise the banner
        // stays up until finishRunnable runs.
        showBannerIdle()
        // performClick runs onClick for btRec synchronously, and because the flag is true it takes
        // the stop branch, finalizing the recording before the screen closes.
        if (FsHelper.outStreamEnabled) recordButton?.performClick()
        // Finishes hideDelayMs (3000 ms) after dismissal; onPause removes this callback if the
        // activity pauses first.
        handler.postDelayed(finishRunnable, hideDelayMs)
    }

    fun showIncomingCall() {
        // Resets the door button and state, hides the in-call and server buttons, and shows the
        // slider controls with their arrows.
        callStarted = false
        speakerButton?.visibility = View.GONE
        recordButton?.visibility = View.GONE
        openDoorButton?.visibility = View.VISIBLE
        openDoorButton?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_open_door))
        openDoorButton?.isEnabled = true
        doorState = DoorState.NOT_OPENED
        acceptCallButton?.visibility = View.VISIBLE
        dismissCallButton?.visibility = View.VISIBLE
        dismissCenterButton?.visibility = View.GONE

        parallelButton1?.visibility = View.GONE
        parallelButton2?.visibility = View.GONE
        parallelButton3?.visibility = View.GONE

        acceptArrow1?.visibility = View.VISIBLE
        acceptArrow2?.visibility = View.VISIBLE
        acceptArrow3?.visibility = View.VISIBLE
        dismissArrow1?.visibility = View.VISIBLE
        dismissArrow2?.visibility = View.VISIBLE
        dismissArrow3?.visibility = View.VISIBLE

        callTimer?.visibility = View.GONE
        bannerImage?.visibility = View.GONE

        arrowAnimationPlaying = true
        // Removing any pending run before posting keeps a single animation chain, so repeated
        // calls from onNewIntent do not speed the arrows up.
        handler.removeCallbacks(arrowAnimator)
        handler.post(arrowAnimator)
    }

    /**
     * Shared by dismissCall and resetDoorRunnable so that onPause can cancel either pending finish
     * with one removeCallbacks.
     */
    val finishRunnable = Runnable { finish() }

    /**
     * Dragging moves the button horizontally only; the decision is taken at ACTION_UP from where
     * the button was released.
     */
    private val touchListener = object : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                touchX = view.x
                touchY = view.y
                return true
            } else if (motionEvent.action == MotionEvent.ACTION_MOVE) {
                // Centres the button under the finger; width / 2 is integer division, so an odd
                // width shifts it by half a pixel.
                view.x = motionEvent.rawX - view.width / 2
                return true
            } else if (motionEvent.action == MotionEvent.ACTION_UP) {
                if (view.id == R.id.btAcceptCall) {
                    // Accept needs the button's right edge past the parent's middle: with a parent
                    // width of 1080 and a button width of 200, a release at x = 400 gives 600 >
                    // 540 and accepts.
                    if (view.x + view.width > (view.parent as View).width / 2.0) {
                        Logger.instance.log(tag, "Accept call clicked", Logger.Importance.DEFAULT, true)
                        acceptCall()
                    }
                }
                if (view.id == R.id.btDismissCall) {
                    // Reject needs the left edge before the middle: with a parent width of 1080, a
                    // release at x = 500 is below 540 and rejects.
                    if (view.x < (view.parent as View).width / 2.0) {
                        Logger.instance.log(tag, "Dismiss call clicked", Logger.Importance.DEFAULT, true)
                        dismissCall()
                    }
                }
                // The button always snaps back to where it was pressed, whether or not an action
                // fired.
                view.x = touchX
                view.y = touchY
                return true
            }
            // Any other action, such as ACTION_CANCEL, falls through to performClick and is
            // reported as not handled.
            view.performClick()
            return false
        }
    }

    /**
     * Lights one arrow of each trio every 300 ms; previousArrow persists across restarts, so a
     * fresh chain from 0 lights arrow 1 twice before the cycle 1, 2, 3 repeats every 900 ms.
     */
    private val arrowAnimator = object : Runnable {
        private val firstArrow = 1
        private val secondArrow = 2
        private val thirdArrow = 3
        private var previousArrow = 0

        override fun run() {
            // When the flag is false the Runnable does not repost, which is how every other method
            // stops the animation.
            if (arrowAnimationPlaying) {
                if (previousArrow == firstArrow) {
                    acceptArrow3?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_dark)
                    dismissArrow3?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_dark)
                    acceptArrow1?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_light)
                    dismissArrow1?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_light)
                    previousArrow = secondArrow
                } else if (previousArrow == secondArrow) {
                    acceptArrow1?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_dark)
                    dismissArrow1?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_dark)
                    acceptArrow2?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_light)
                    dismissArrow2?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_light)
                    previousArrow = thirdArrow
                } else if (previousArrow == thirdArrow) {
                    acceptArrow2?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_dark)
                    dismissArrow2?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_dark)
                    acceptArrow3?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_light)
                    dismissArrow3?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_light)
                    previousArrow = firstArrow
                } else {
                    acceptArrow2?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_dark)
                    dismissArrow2?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_dark)
                    acceptArrow3?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_dark)
                    dismissArrow3?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_dark)
                    acceptArrow1?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_light)
                    dismissArrow1?.imageTintList = ContextCompat.getColorStateList(this@AudioCallActivity, R.color.call_arrow_light)
                    previousArrow = firstArrow
                }

                handler.postDelayed(this, 300)
            }
        }
    }

    /**
     * Runs motorOpenDelayMs after a door request and re-enables the button; in states 33, 32 or
     * 37, or in 36 reached from 35, it also shows the banner and finishes 3000 ms later, so the
     * screen is gone about 6 s after the click.
     */
    private val resetDoorRunnable = Runnable {
        openDoorButton?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_open_door))
        openDoorButton?.isEnabled = true
        doorState = DoorState.NOT_OPENED

        // Безопасное получение состояния
        val state = callState?.state
        if (
            state == 33 ||
            state == 32 ||
            state == 37 ||
            (state == 36 && callState?.previousState == 35)
        ) {
            showBannerIdle()
            handler.postDelayed(finishRunnable, hideDelayMs)
        }
    }

    /**
     * Leaves only the centre dismiss button and the banner on screen; its callers schedule
     * finishRunnable themselves.
     */
    fun showBannerIdle() {
        recordButton?.visibility = View.GONE
        speakerButton?.visibility = View.GONE
        openDoorButton?.visibility = View.GONE
        acceptCallButton?.visibility = View.GONE
        dismissCallButton?.visibility = View.GONE
        dismissCenterButton?.visibility = View.VISIBLE

        acceptArrow1?.visibility = View.GONE
        acceptArrow2?.visibility = View.GONE
        acceptArrow3?.visibility = View.GONE
        dismissArrow1?.visibility = View.GONE
        dismissArrow2?.visibility = View.GONE
        dismissArrow3?.visibility = View.GONE

        // Stopping the chronometer freezes the shown call duration.
        callTimer?.stop()
        // With no banner drawable loaded, the activity finishes immediately instead of showing an
        // empty banner.
        if (bannerImage?.drawable != null) {
            bannerImage?.visibility = View.VISIBLE
        } else {
            finish()
        }
        arrowAnimationPlaying = false
    }

    /**
     * Message 5 unregisters a connected screen before unbinding. The bind of onResume is undone
     * even when the service has not connected yet or the message fails.
     */
    override fun onPause() {
        super.onPause()
        try {
            if (serviceBound && serviceMessenger != null) {
                // Unregister this activity at the service
                serviceMessenger?.send(Message.obtain(null, 5))
            }
        } catch (e: RemoteException) {
            Logger.instance.log(tag, "Remote exception: ${e.message}\n${e.stackTraceToString()}", Logger.Importance.HIGH, true)
        }
        // The flag is cleared before unbinding so that guarded sends stop even if
        // onServiceDisconnected is never called.
        serviceBound = false
        unbindService(serviceConnection)
        try {
            // WakeLock.release throws when the lock is no longer held, for example after its
            // timeout ran out, hence the broad catch.
            audioWakeLock?.release()
        } catch (e: Exception) {
            // ignored
        }
        sensorManager.unregisterListener(this, proximitySensor)
        // Pending door-reset and finish callbacks are dropped so they do not fire while the screen
        // is paused.
        handler.removeCallbacks(resetDoorRunnable)
        handler.removeCallbacks(finishRunnable)
        // Speakerphone is turned back on on pause, matching the setting onResume applies.
        audioManager.isSpeakerphoneOn = true
        try {
            screenWakeLock?.release()
        } catch (e: Exception) {
            // ignored
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            val intent = Intent(this, UdpForegroundService::class.java)
            // BIND_AUTO_CREATE starts the service if it is not running; serviceConnection's
            // callbacks arrive later, so serviceMessenger is still null right after this call.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE)
        } catch (e: Exception) {
            val errText = "Error: ${e.message}\n${e.stackTraceToString()}"
            Logger.instance.log(tag, errText, Logger.Importance.HIGH, true)
        }
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The proximity wake lock turns the screen off while something is near, and it is used
        // only where the device supports that level.
        if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            @Suppress("DEPRECATION")
            audioWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, ":AudioCallWakeLock")
            // Timeout of 120 * 60 * 1000 = 7,200,000 ms, that is two hours.
            audioWakeLock?.acquire(120 * 60 * 1000L)
        }
        // Until a call is accepted or the speaker is toggled, the volume keys control the ring
        // stream.
        @Suppress("DEPRECATION")
        setVolumeControlStream(AudioManager.STREAM_RING)
        audioManager.isSpeakerphoneOn = true
    }

    override fun onDestroy() {
        // Clearing the flag stops arrowAnimator at its next scheduled run, since it then does not
        // repost.
        arrowAnimationPlaying = false
        super.onDestroy()
    }

    companion object {
        /**
         * Timeout in milliseconds for the screen wake lock acquired in onCreate.
         */
        private const val WAKE_TIME = 3000L
    }
}
