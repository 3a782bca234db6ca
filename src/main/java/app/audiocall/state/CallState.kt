/*
 * Tracks the intercom call state for a foreground service and carries out the side effects of each
 * transition. The integer state moves between the codes listed beside it through showIncomingCall,
 * waitForSound, startAudioCall, dismissCall and setIdle. Each of these copies the old value into
 * previousState before writing the new one, and handleState later uses that value to replay the
 * earlier transition. Transitions post or cancel the shared notification with id 2, start and stop
 * the ringtone and audio pipeline through CallTimers and AudioHandler, and report to the service
 * and its client. A table of five Session slots holds configured servers, which can be looked up
 * by slot or by session key.
 */
package app.audiocall.state

import android.app.AppOpsManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.audio.queue.AudioCaptureThread
import app.audio.queue.AudioHandler
import app.audio.queue.AudioQueue
import app.audio.queue.MutedPlayer
import app.logger.Logger
import app.logger.SettingsStore
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ru.solnorix.vdv.R
import ru.solnorix.vdv.udp.UdpForegroundService
import ru.solnorix.vdv.ui.audio_call.AudioCallActivity
import util.SdkLevel

/**
 * The service is held weakly, so every transition method first resolves it and silently does
 * nothing once it has been collected.
 */
class CallState(@JvmField val serviceRef: WeakReference<UdpForegroundService>) {
  val logTag = "State"

  @JvmField var running = false

  @JvmField var callActive = false

  @JvmField var audioMuted = false
  @JvmField var handsetMode = false
  @JvmField var doorOpened = false
  @JvmField var audioActive = false

  @JvmField
  var ringing = false

  @JvmField var ready = true
  @JvmField var pendingResult = 0
  @JvmField var soundMode = -1
  var audioStartTime = 0L
  @JvmField var callEndTime = 0L
  @JvmField var lastPingTime = 0L
  @JvmField var lastRetryTime = 0L
  @JvmField var waitingSoundTime = 0L
  @JvmField var lastSyncTime = 0L

  /** Server of the current call */
  @JvmField var currentServer: Session? = null

  @JvmField var lastServer: Session? = null

  /**
   * Starts as four bytes; reset puts back a fresh four-byte array, and waitForSound or
   * setSessionToken replace it.
   */
  @JvmField var sessionToken = ByteArray(4)

  // State codes: 32 IDLE, 33 INCOMING_CALL, 34 WAITING_FOR_SOUND, 35 IN_AUDIO_CALL, 37 CALL_DISMISSED
  var previousState = 32
  /**
   * Transition methods never write state without first copying it into previousState.
   */
  @JvmField var state = 32

  /** Configured servers */
  @JvmField var servers = arrayOfNulls<Session?>(5)

  init {
    for (i in 0 until 5) {
      servers[i] = null
    }
  }

  fun saveServer(
    index: Int,
    hostname: String,
    alias: String,
    login: String,
    password: String,
    port: Int
  ) {
    // The index must lie in 0 until 5. getServer tolerates other indexes, but a new entry is
    // written straight into servers. An existing Session is updated in place, so any other holder
    // of that object sees the new values.
    var server = getServer(index)
    if (server == null) {
      server = Session()
      server.alias = alias
      server.host = hostname
      server.login = login
      server.password = password
      server.port = port
      servers[index] = server
    } else {
      server.alias = alias
      server.host = hostname
      server.login = login
      server.password = password
      server.port = port
    }
  }

  /**
   * Shows the incoming call notification, starts the ringtone and opens the call screen.
   *
   * @param session - server that is calling
   */
  fun showIncomingCall(session: Session?) {
    // If the service is gone, nothing changes: no notification, no UI, no state write.
    val service = serviceRef.get() ?: return
    // A new call that arrives during an audio call stops the capture thread and reports the
    // current server to the service before the incoming-call flow is set up again.
    if (state == 35) {
      AudioHandler.stopAudioThread()
      if (currentServer != null) {
        service.notifyVisitor(1, currentServer!!)
      }
    } else {
      if (session != null) {
        // Stamps the calling session with the arrival time; dismissCall sets interval back to 0.
        session.interval = System.currentTimeMillis()
      }
      // Logging runs in a coroutine so the transition does not wait on it.
      GlobalScope.launch {
        Logger.instance.log(
          logTag,
          "Incoming call from: " + session?.sessionKeyHex() + " - " +
            session?.address?.hostName + ':' + session?.port,
          Logger.Importance.DEFAULT,
          true
        )
      }
    }

    // For any state other than 36, the UI work runs, including when the state is already 33.
    // Repeated incoming-call packets therefore refresh the notification and the call screen.
    if (state != 36) {
      currentServer = session
      val stateMachine = service.callStateMachine
      if (SdkLevel.isAtLeastO()) {
        val notificationChannel =
          NotificationChannel(
            "ru.solnorix.vdv.notification_audio",
            service.getString(R.string.notification_audio_notification_channel),
            4
          ).apply {
            // The channel is silent and does not vibrate because the ringtone and the vibration
            // pattern are driven by hand further down.
            setSound(null, null)
            enableVibration(false)
          }
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.createNotificationChannel(notificationChannel)
      }

      val audioCallIntent =
        Intent(service.applicationContext, AudioCallActivity::class.java).addFlags(
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_NO_HISTORY
        )

      val powerManager = service.getSystemService(Context.POWER_SERVICE) as PowerManager?
      if (powerManager != null && !powerManager.isInteractive) {
        powerManager
          .newWakeLock(
            (
              PowerManager.FULL_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP
            ),
            ":ScreenOnWakeLock"
          )
          .acquire(5000)
      }

      val actionIntent = Intent("ru.solnorix.vdv.audio_call").apply {
        action = "ru.solnorix.vdv.audio_call"
        putExtra("IMAGE_NUMBER", service.callStateMachine.currentServer?.version)
      }

      // The notification and the ringtone depend on the service's callStateMachine having a
      // current server. Without one, the call screen is still launched below.
      val server = stateMachine.currentServer
      if (server != null) {
        val builder =
          NotificationCompat.Builder(service.applicationContext, "ru.solnorix.vdv.notification_audio")
            .apply {
              setContentTitle(service.getString(R.string.notification_incoming_call))
              setContentText(server.alias)
              setSmallIcon(R.drawable.icon_in_call)
              addAction(
                R.drawable.icon_in_call,
                if (SdkLevel.isAtLeastN()) service.getString(R.string.acceptCall) else null,
                PendingIntent.getBroadcast(
                  service.applicationContext,
                  0,
                  actionIntent.putExtra("ACTION", "ANSWERED"),
                  0
                )
              )
              addAction(
                R.drawable.icon_missed_call,
                if (SdkLevel.isAtLeastN()) service.getString(R.string.dismissCall) else null,
                PendingIntent.getBroadcast(
                  service.applicationContext,
                  1,
                  actionIntent.putExtra("ACTION", "DISMISSED"),
                  0
                )
              )
              addAction(
                R.drawable.icon_open_door,
                if (SdkLevel.isAtLeastN()) service.getString(R.string.openDoor) else null,
                PendingIntent.getBroadcast(
                  service.applicationContext,
                  2,
                  actionIntent.putExtra("ACTION", "DOOR_OPENED"),
                  0
                )
              )
              setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
              // Priority drops to default only when callActive is set and soundMode is 2; in every
              // other case it is max.
              setPriority(if (stateMachine.callActive && stateMachine.soundMode == 2) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_MAX)
              setTicker("Incoming call")
              setContentIntent(
                PendingIntent.getBroadcast(
                  service.applicationContext,
                  3,
                  actionIntent.putExtra("ACTION", "OPEN_ACTIVITY"),
                  0
                )
              )
              setOngoing(true)
            }
        NotificationHelper.notification = builder.build()
        val compat = NotificationManagerCompat.from(service)
        // On N and later the support library answers directly. Older versions query the
        // POST_NOTIFICATION app op through reflection, and any reflection failure counts as
        // enabled, so the notification is still attempted.
        val notificationsEnabled =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            compat.areNotificationsEnabled()
          } else {
            val appOpsManager = service.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
            val appInfo = service.applicationInfo
            val pkg = service.applicationContext.packageName
            val uid = appInfo.uid
            try {
              val appOpsClass = Class.forName(AppOpsManager::class.java.name)
              val checkOpNoThrow = appOpsClass.getMethod(
                "checkOpNoThrow",
                Integer.TYPE,
                Integer.TYPE,
                String::class.java
              )
              val value =
                appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Int::class.javaObjectType) as Int
              val mode = checkOpNoThrow.invoke(appOpsManager, value, uid, pkg) as Int
              mode == AppOpsManager.MODE_ALLOWED
            } catch (e: ClassNotFoundException) {
              true
            } catch (e: NoSuchMethodException) {
              true
            } catch (e: NoSuchFieldException) {
              true
            } catch (e: InvocationTargetException) {
              true
            } catch (e: IllegalAccessException) {
              true
            } catch (e: RuntimeException) {
              true
            }
          }
        if (notificationsEnabled) {
          val notificationManager =
            service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
          if (notificationManager != null) {
            // Id 2 is shared with the waiting notification and with the cancel in dismissCall, so
            // each post replaces the previous call notification.
            notificationManager.notify(2, NotificationHelper.notification)
                try {
                    // The muted player is paused so it does not play over the ringtone;
                    // dismissCall resumes it. An IllegalStateException from a player in the wrong
                    // state is ignored.
                    val mediaPlayer = MutedPlayer.player
                    if (mediaPlayer != null && mediaPlayer.isPlaying) {
                      mediaPlayer.pause()
                    }
                } catch (ignored: IllegalStateException) {
                }
                val timers = CallTimers.ringtonePlayer
                // The ringing flag on the player stops repeated incoming packets from restarting
                // the ringtone and vibration.
                if (timers != null && !timers.ringing) {
                    val player = CallTimers.ringtonePlayer
                    if (player != null) {
                      val ringtoneUriString = SettingsStore.prefs?.getString("RINGTONE_URI", "") ?: ""
                      // An unset or empty RINGTONE_URI preference falls back to the system default
                      // ringtone.
                      val ringtoneUri =
                        if (ringtoneUriString == "") {
                          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                        } else {
                          Uri.parse(ringtoneUriString)
                        }
                      val core = player.service.get()
                      player.ringtone = if (core != null) RingtoneManager.getRingtone(core, ringtoneUri) else null
                      player.vibrator = core?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        player.ringtone?.isLooping = true
                      }
                      Logger.instance.debugOnly(player.logTag, "Starting ringtone", Logger.Importance.DEFAULT, false)
                      player.ringtone?.play()
                      val vibrator = player.vibrator
                      if (vibrator != null) {
                        // The pattern builds to [0, 250, 250, 250, 250, 250, 1000]: no delay,
                        // three 250 ms pulses with 250 ms gaps, then a 1 s pause. Repeat index 0
                        // loops it until the vibrator is cancelled.
                        val pattern = LongArray(7)
                        for (i in 0..6) {
                          pattern[i] = when (i) {
                            1, 2, 3, 4, 5 -> 250L
                            6 -> 1000L
                            else -> 0L
                          }
                        }
                        if (SdkLevel.isAtLeastO()) {
                          vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
                        } else {
                          vibrator.vibrate(pattern, 0)
                        }
                      }
                      player.start()
                      player.ringing = true
                    }
                }
          } else {
            Logger.instance.log(
              "NotificationsHandler",
              "Can't show audio call notification - notification manager is null",
              Logger.Importance.DEFAULT,
              true
            )
            // When the notification cannot be shown, the call is dismissed through the service's
            // state machine. The code after this branch still runs.
            service.callStateMachine.dismissCall()
          }
        } else {
          Logger.instance.log(
            "NotificationsHandler",
            "Can't show audio call notification - notifications are disabled",
            Logger.Importance.DEFAULT,
            true
          )
          service.callStateMachine.dismissCall()
        }
      }
      val intent = Intent(service, AudioCallActivity::class.java)
      // NEW_TASK is required because the activity is started from a service context rather than
      // from an activity.
      intent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
      )
        // An empty alias is shown as the server label plus the one-based slot. For example, slot
        // index 1 shows the label followed by 2, and an unknown session shows 0. A null session
        // passes a null address.
        intent.putExtra(
        "ADDRESS",
        if (session?.alias?.isEmpty() == true) service.getString(
          R.string.server
        ) + " " +
          (session!!.findServerIndex() + 1) else session?.alias
      )
      intent.putExtra("IMAGE_NUMBER", session?.version)
      service.startActivity(intent)
    }

    // When the state was already 33, the flags are not reset, so a repeated incoming call does not
    // clear them.
    if (state == 33) {
      return
    }

    doorOpened = false
    handsetMode = false
    ringing = false
    audioActive = false
    audioMuted = false
    previousState = state
    state = 33
    Logger.instance.log(
      logTag,
      "State changed to INCOMING_CALL",
      Logger.Importance.DEFAULT,
      true
    )
  }

    /**
     * Cancels the call notification, informs the client and the service, tears down audio when an
     * audio call is active, and resumes the muted player. The state fields change only when the
     * state is neither 37 nor 32.
     */
    fun dismissCall() {
    val service = serviceRef.get() ?: return
    NotificationHelper.cancelNotification(service, 2)
    service.serviceMessenger.sendToClient(9, null)
    if (currentServer != null) {
      // The code passed depends on the state at the time of dismissal, so this call must come
      // before the state is overwritten below.
      service.notifyVisitor(
        if (state == 35) {
          if (state == 36) 0 else 1
        } else 2,
        currentServer!!
      )
    }
    // The audio thread and the queue exist only in state 35, so teardown is limited to that state.
    if (state == 35) {
      AudioHandler.stopAudioThread()
      AudioHandler.stopAudioQueue()
    }
    MutedPlayer.resume()
    // Dismissing an idle or already-dismissed call still cancels the notification and messages the
    // client, but it leaves the state and timestamps unchanged.
    if (state != 37 && state != 32) {
      doorOpened = false
      handsetMode = false
      ringing = true
      audioActive = false
      audioMuted = false
      currentServer?.interval = 0L
      // lastActiveTime is recorded only when the call is dismissed from state 33 or 36.
      if (state == 36 || state == 33) {
        currentServer?.lastActiveTime = System.currentTimeMillis()
      }
      callEndTime = System.currentTimeMillis()
      // currentServer is cleared only after the notifyVisitor call and the updates to interval and
      // lastActiveTime above have used it.
      currentServer = null
      previousState = state
      state = 37
      Logger.instance.log(
        logTag,
        "State changed to CALL_DISMISSED",
        Logger.Importance.DEFAULT,
        true
      )
    }
  }

    /**
     * Moves to state 35. The playback queue and capture thread are rebuilt unless the previous
     * state was 36, in which case the existing audio is kept and the start time is preserved.
     */
    fun startAudioCall() {
    val service = serviceRef.get() ?: return
    if (state == 35) {
      return
    }
    if (state != 36) {
      // Coming from 36 keeps the earlier audioStartTime, so the call duration continues instead of
      // restarting.
      audioStartTime = System.currentTimeMillis()
    }
    var i = 0
    doorOpened = false
    ringing = false
    handsetMode = true
    audioActive = true
    previousState = state
    state = 35
    Logger.instance.log(
      logTag,
      "State changed to IN_AUDIO_CALL",
      Logger.Importance.DEFAULT,
      true
    )
    if (previousState != 36) {
      AudioHandler.stopAudioThread()
        // The new capture thread starts before the playback queue is rebuilt, and any old queue is
        // released first.
        AudioHandler.audioThread =
          AudioCaptureThread(WeakReference(service), service.callStateMachine.currentServer)
        AudioHandler.audioThread.start()
      AudioHandler.audioQueue?.release()
      AudioHandler.audioQueue = null
      // Creating and starting the AudioTrack is tried up to five times. Each failure stops the
      // queue, logs the error and waits 20 ms. After the fifth failure the connection is
      // cancelled.
      while (true) {
        if (i >= 5) {
          Logger.instance.log(
            "AudioHandler",
            "Failed to start audio thread, dismissing the call",
            Logger.Importance.HIGH,
            true
          )
          service.serviceMessenger.cancelConnection()
          break
        }
        try {
            AudioHandler.audioQueue = AudioQueue()
            AudioHandler.audioQueue.audioTrack.play()
          break
        } catch (e2: IllegalStateException) {
          AudioHandler.stopAudioQueue()
          Logger.instance.log(
            "AudioHandler",
            "Exception caught in AudioHandler.initAudioQueue: " + e2.message,
            Logger.Importance.HIGH,
            true
          )
          try {
            Thread.sleep(20)
          } catch (ignored2: InterruptedException) {
          }
          i++
        }
      }
      // Sent once the loop ends, whether it ended on success or after the fifth failure.
      service.serviceMessenger.sendToClient(12, null)
    }
  }

    /**
     * Moves to state 34, replaces the incoming notification with one that offers only stop and
     * open door, and stops the ringtone. It then hands the session token to the service when the
     * current server has a session key.
     */
    fun waitForSound() {
    val service = serviceRef.get() ?: return
    if (state == 34) {
      return
    }
    doorOpened = false
    handsetMode = true
    ringing = false
    audioActive = true
    // waitingSoundTime records when waiting began.
    waitingSoundTime = System.currentTimeMillis()
    previousState = state
    state = 34
    Logger.instance.log(
      logTag,
      "State changed to WAITING_FOR_SOUND",
      Logger.Importance.DEFAULT,
      true
    )
    val audioCallIntent = Intent(service.applicationContext, AudioCallActivity::class.java)
    val pendingIntent =
      PendingIntent.getActivity(service.applicationContext, 4, audioCallIntent, 0)
    val actionIntent = Intent("ru.solnorix.vdv.audio_call").apply {
      action = "ru.solnorix.vdv.audio_call"
      putExtra("IMAGE_NUMBER", service.callStateMachine.currentServer?.version)
    }
    val builder =
      NotificationCompat.Builder(service.applicationContext, "ru.solnorix.vdv.notification_audio")
        .apply {
          setContentTitle(service.getString(R.string.notification_incoming_call))
          setSmallIcon(R.drawable.icon_in_call)
          addAction(
            R.drawable.icon_missed_call,
            if (SdkLevel.isAtLeastN()) service.getString(R.string.stopCall) else null,
            PendingIntent.getBroadcast(
              service.applicationContext,
              1,
              actionIntent.putExtra("ACTION", "DISMISSED"),
              0
            )
          )
          addAction(
            R.drawable.icon_open_door,
            if (SdkLevel.isAtLeastN()) service.getString(R.string.openDoor) else null,
            PendingIntent.getBroadcast(
              service.applicationContext,
              2,
              actionIntent.putExtra("ACTION", "DOOR_OPENED"),
              0
            )
          )
          setContentIntent(pendingIntent)
          setSound(null)
          setOngoing(true)
        }
    NotificationHelper.notification = builder.build()
    val _notificationManager =
      service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
    _notificationManager?.notify(2, NotificationHelper.notification)
    // The ringtone is stopped after the replacement notification is posted, so the switch from
    // ringing to waiting happens together.
    CallTimers.stopRingtone()
    if (currentServer?.sessionKey != null) {
        sessionToken = PacketCodec.MAGIC_DOOR
      val bundle = Bundle().apply {
        putByteArray("SESSION_TOKEN", currentServer?.sessionKey)
        // The bundle carries the flags just set above: handsetMode true and doorOpened false.
        putBoolean("HANDSET", handsetMode)
        putBoolean("DOOR_OPENED", doorOpened)
      }
      service.setOutBundle(bundle)
      lastServer = currentServer
      // Without a session key, nothing is sent to the service and only pendingResult records the
      // outcome: 3 with a key, 2 without.
      pendingResult = 3
    } else {
      pendingResult = 2
    }
  }

    /** Re-enters the previous state. */
    fun handleState() {
    // Each target method writes the current state into previousState. For example, with
    // previousState 33 and state 35, the call ends with state 33 and previousState 35, so calling
    // it again returns to 35. A previousState of 36 or any unlisted code does nothing.
    when (previousState) {
      32 -> {
        setIdle()
      }
      33 -> {
        showIncomingCall(currentServer)
      }
      34 -> {
        waitForSound()
      }
      35 -> {
        startAudioCall()
      }
      37 -> {
        dismissCall()
      }
    }
  }

    /**
     * Clears runtime flags, tokens and the server table but not state or previousState. The five
     * configured servers are dropped and must be saved again.
     */
    fun reset() {
    running = false
    handsetMode = false
    doorOpened = false
    audioActive = false
    ringing = false
    pendingResult = 0
    sessionToken = ByteArray(4)
    // Clearing current and last server fields
    currentServer = null
    lastServer = null
    servers = arrayOfNulls(5)
    Logger.instance.log(
      logTag,
      "State changed to NOT_RUNNING_STATE",
      Logger.Importance.DEFAULT,
      true
    )
  }

    fun setSessionToken(sessionToken: ByteArray) {
    this.sessionToken = sessionToken
  }

  /**
   * Returns at once when already idle. Otherwise it clears the call flags and the server, and sets
   * callEndTime to -1 instead of a time, unlike dismissCall.
   */
  fun setIdle() {
    if (state == 32) {
      return
    }
    doorOpened = false
    ringing = false
    handsetMode = false
    audioActive = false
    ready = true
    currentServer = null
    callEndTime = -1L
    audioMuted = false
    previousState = state
    state = 32
    Logger.instance.log(logTag, "State changed to IDLE", Logger.Importance.DEFAULT, true)
  }

  fun getServer(index: Int): Session? {
    // An out-of-range index returns null instead of throwing.
    return servers.getOrNull(index)
  }

  /**
   * Declared inside the class so it can read servers. It compares session keys by content and
   * returns the first matching slot, or -1 when no slot matches.
   */
  fun Session.findServerIndex(): Int {
    for (i in servers.indices) {
      val targetServerKey = getSessionKey()
      val currentServerKey = servers[i]?.getSessionKey() ?: ByteArray(4)
      if (targetServerKey.contentEquals(currentServerKey)) {
        return i
      }
    }

    return -1
  }

  /**
   * A null token returns null. Otherwise the first server whose key matches by content is
   * returned, and empty slots are skipped.
   */
  fun findServerByToken(sessionToken: ByteArray?): Session? {
    sessionToken ?: return null
    for (server in servers) {
      server?.let {
        if (it.getSessionKey().contentEquals(sessionToken)) {
          return it
        }
      }
    }

    return null
  }
}
