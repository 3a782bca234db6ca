/*
 * Dispatches each UDP datagram from a server by its 4-byte magic header. Handshake packets arrive
 * in plain form; all others carry a session token at bytes 4..7, which picks the session whose
 * cipher PacketCodec uses to decrypt and parse them into a Bundle. After the checksum passes, the
 * matching branch runs the login exchange (hash salt, then password digest, then a result that
 * sets up AES ciphers) or refreshes a session's timer. Other branches reassemble multi-part text
 * messages into the database and a notification, answer call and door packets, or queue audio for
 * playback. State is shared through the service's call state machine and the per-server session
 * objects, whose state, closed and nonce fields decide which handshake step is accepted next.
 */
package app.audiocall.state

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Message
import android.os.RemoteException
import android.os.SystemClock
import android.util.Base64

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.launch

import java.lang.ref.WeakReference
import java.net.DatagramPacket
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.InvalidParameterException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Random

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import app.audio.queue.AudioHandler
import app.audiocall.state.Session.State
import app.logger.Logger
import app.database.helper.tasks.DatabaseHolder
import app.database.helper.tasks.InsertMessageJob
import app.database.helper.tasks.Message2

import ru.solnorix.vdv.R
import ru.solnorix.vdv.udp.UdpForegroundService
import ru.solnorix.vdv.ui.main.MainActivity

/**
 * Has no fields of its own. Everything it reads or changes lives in the service, its call state
 * machine, CallTimers, ReceiverRegistry and the session objects, so the effects of one packet are
 * seen by the next only through those.
 */
object PacketProcessor {

    /**
     * Handles one UDP packet received from a server.
     */
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun process(service: UdpForegroundService, packet: DatagramPacket) {

        // Runs once per datagram. It returns early without any reply for an encrypted packet from
        // an unknown sender, a codec failure, a bad checksum or a missing magic number; only the
        // checksum case is logged.
        val sm = service.callStateMachine
        val data = packet.data
        val bundle = Bundle()
        val header = ByteArray(4)

        // The token is read before decryption because it chooses which session's cipher decrypts
        // the rest.
        System.arraycopy(data, 0, header, 0, 4)

        // Handshake packets are sent in plain form, all others carry a session token and are encrypted
        if (!(header.contentEquals(PacketCodec.MAGIC_LOGIN) ||
                header.contentEquals(PacketCodec.MAGIC_HASH) ||
                header.contentEquals(PacketCodec.MAGIC_PASSWORD) ||
                header.contentEquals(PacketCodec.MAGIC_RESULT) ||
                header.contentEquals(PacketCodec.MAGIC_SESSION))
        ) {
            val sessionToken = ByteArray(4)
            System.arraycopy(data, 4, sessionToken, 0, 4)
            bundle.putBoolean("NEED_TO_DECRYPT", true)
            bundle.putByteArray("SESSION_TOKEN", sessionToken)
        } else {
            bundle.putBoolean("NEED_TO_DECRYPT", false)
        }

        // A plain handshake packet stores no SESSION_TOKEN, so Bundle.getByteArray yields null and
        // the lookup is given null. The handshake branches look their session up again from the
        // decoded TOKEN.
        val thisSession = sm.findServerByToken(bundle.getByteArray("SESSION_TOKEN"))
        val decrypt = thisSession?.decryptCipher

        // An encrypted packet whose token matches no session, or whose session has no decrypt
        // cipher, cannot be decoded and is dropped silently.
        if (bundle.getBoolean("NEED_TO_DECRYPT") && decrypt == null) {
            return
        }

        // PacketCodec decrypts when given a cipher and parses the fields into a Bundle. An
        // InvalidParameterException from it drops the packet.
        val inPkt = try {
            PacketCodec(packet.data, decrypt)
        } catch (e: InvalidParameterException) {
            return
        }
        val inBundle = inPkt.bundle

        // A checksum mismatch is logged with the packet length and a hex dump. %02x on a Byte
        // prints negative values unsigned, so -1 shows as 0xff.
        if (!inBundle.getBoolean("SUM_CORRECT")) {
            Logger.instance.debugOnly(
                "PacketProcessor",
                "Checksum doesn't match",
                Logger.Importance.HIGH,
                true
            )
            val sb = StringBuilder()
            for (r in inPkt.data) {
                sb.append(String.format("0x%02x", r))
                sb.append(' ')
            }
            Logger.instance.debugOnly(
                "PacketHelper",
                "Packet length: " + inPkt.data.size,
                Logger.Importance.HIGH,
                false
            )
            Logger.instance.debugOnly(
                "PacketHelper",
                "PacketHelper data: $sb",
                Logger.Importance.HIGH,
                false
            )
            return
        }

        val magicNumber = inBundle.getByteArray("MAGIC_NUMBER") ?: return

        // Hash step of login. It is answered only while the session is CONNECTING, closed and
        // waiting with nonce MAGIC_HASH, so stray or repeated salts are ignored.
        if (magicNumber.contentEquals(PacketCodec.MAGIC_HASH)) {
            val session = sm.findServerByToken(inBundle.getByteArray("TOKEN"))
            if (session == null) {
                Logger.instance.log(
                    "PacketProcessor",
                    "Received hash salt from unknown server",
                    Logger.Importance.HIGH,
                    true
                )
                return
            }
            if (session.state == State.CONNECTING && session.closed && session.nonce.contentEquals(
                    PacketCodec.MAGIC_HASH
                )
            ) {
                // The TOKEN sent back by the server must equal the session's salt; otherwise the
                // packet is only logged.
                if (session.salt.contentEquals(inBundle.getByteArray("TOKEN"))) {
                    val hashSalt = inBundle.getByteArray("HASH_SALT") ?: run {
                        Logger.instance.log(
                            "PacketProcessor",
                            "No hash salt provided in the bundle",
                            Logger.Importance.HIGH,
                            false
                        )
                        return
                    }

                    // SHA-256 over the password (padded or cut to 16 bytes) followed by the salt
                    val md = MessageDigest.getInstance("SHA-256")
                    val digestArray = session.paddedPassword()
                    val toEncode = digestArray + hashSalt
                    // The digest input is the padded password followed by the salt, so an n-byte
                    // salt gives 16 + n input bytes. The output is always a 32-byte digest.
                    val digest = md.digest(toEncode)

                    val tempBundle = Bundle()
                    tempBundle.putByteArray("TOKEN", session.salt)
                    tempBundle.putByteArray("PASSWORD_DIGEST", digest)
                    // If encoding fails, nothing is sent and the session keeps nonce MAGIC_HASH
                    // and closed, so a later salt packet can still be answered.
                    val outPkt = try {
                        PacketCodec(
                            PacketCodec.MAGIC_PASSWORD,
                            tempBundle,
                            session.encryptCipher
                        )
                    } catch (e: InvalidParameterException) {
                        null
                    }

                    if (outPkt != null) {
                        service.sendPacketToServer(session, outPkt)
                        // Once the digest is sent, the session waits for MAGIC_RESULT. closed
                        // stays true so that the result branch's check passes.
                        session.nonce = PacketCodec.MAGIC_RESULT
                        session.closed = true
                    }
                } else {
                    Logger.instance.log(
                        "PacketProcessor",
                        "Server sent wrong token with hash salt",
                        Logger.Importance.HIGH,
                        true
                    )
                }
            }
        } else if (magicNumber.contentEquals(PacketCodec.MAGIC_RESULT)) {
            val session = sm.findServerByToken(inBundle.getByteArray("TOKEN"))

            if (session == null) {
                Logger.instance.log(
                    "PacketProcessor",
                    "Received init response from unknown server",
                    Logger.Importance.HIGH,
                    true
                )
                return
            }

            Logger.instance.debugOnly(
                "PacketProcessor",
                "Received init response", Logger.Importance.HIGH, false
            )

            // A result is accepted after the hash step (nonce MAGIC_RESULT) or directly while
            // still waiting for a salt (nonce MAGIC_HASH).
            if (session.state == State.CONNECTING && session.closed && (session.nonce.contentEquals(
                    PacketCodec.MAGIC_RESULT
                ) || session.nonce.contentEquals(PacketCodec.MAGIC_HASH))
            ) {
                if (session.salt.contentEquals(inBundle.getByteArray("TOKEN"))) {
                    // closed and nonce are cleared before the RESULT is examined. Any further
                    // result packet for this session then fails the check above and is ignored. A
                    // RESULT value other than 0, 1 or 2 changes nothing else.
                    session.closed = false
                    session.nonce = null

                    when (inBundle.getByte("RESULT").toInt()) {
                        0 -> { // CONNECTED
                            // startTime is reset on connect. The keep-alive is stopped, and its
                            // task is then posted to the main handler only when both the task and
                            // the handler exist.
                            session.startTime = SystemClock.elapsedRealtime()
                            CallTimers.startConnectionCheck()
                            CallTimers.stopKeepAlive()
                            if (CallTimers.keepAliveTask != null && CallTimers.mainHandler != null) {
                                CallTimers.mainHandler?.post(CallTimers.keepAliveTask!!)
                            }

                            // sessionKey must be stored before the ciphers are initialised because
                            // the IV is built from it. The !! below throws if a RESULT 0 packet
                            // carried no SESSION_TOKEN.
                            session.sessionKey = inBundle.getByteArray("SESSION_TOKEN")
                            session.active = true
                            session.ready = true
                            session.state = State.CONNECTED

                            // The same password bytes as the hash step above
                            val digest = session.paddedPassword()

                            // AES key from the password, IV from session token + first 8 key bytes + session token
                            val factor = SecretKeySpec(digest, "AES")
                            // Worked layout: token bytes t0..t3 and key bytes k0..k15 give the IV
                            // t0 t1 t2 t3 k0..k7 t0 t1 t2 t3. That is 16 bytes, the AES block
                            // size, when the token is 4 bytes long like the header token read at
                            // the top.
                            val temp = session.sessionKey!! + digest.slice(0..7) + session.sessionKey!!
                            val param = IvParameterSpec(temp)
                            session.encryptCipher.init(Cipher.ENCRYPT_MODE, factor, param)
                            session.decryptCipher.init(Cipher.DECRYPT_MODE, factor, param)
                            // pendingResult is set to 2 in all three result cases. Here message 11
                            // also passes the state machine to the client.
                            sm.pendingResult = 2
                            service.serviceMessenger.sendToClient(11, sm)
                            Logger.instance.log(
                                "PacketProcessor",
                                "Connected to server: ${session.sessionKeyHex()}  - ${session.host}:${session.port}",
                                Logger.Importance.DEFAULT,
                                true
                            )

                            // The receiver is registered only once across all servers, guarded by
                            // the flag. CONNECTIVITY_ACTION is a sticky broadcast, so registering
                            // delivers the current network state at once; ignoreNext is set
                            // beforehand so it is already in place for that first delivery.
                            if (!ReceiverRegistry.networkReceiverRegistered) {
                                if (ReceiverRegistry.networkReceiver == null) {
                                    ReceiverRegistry.networkReceiver = NetworkTypeReceiver(WeakReference(service))
                                }
                                ReceiverRegistry.networkReceiver?.ignoreNext = true
                                service.registerReceiver(
                                    ReceiverRegistry.networkReceiver,
                                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                                )
                                ReceiverRegistry.networkReceiverRegistered = true
                            }
                        }
                        1 -> { // FAILED
                            // The client is told about the failure only while a call is active.
                            if (sm.callActive) {
                                val args2 = Bundle()
                                args2.putBoolean("CONNECTED", false)
                                args2.putString("MESSAGE", "Connection failed")
                                service.serviceMessenger.sendToClient(
                                    5,
                                    args2
                                )
                            }
                            session.disconnect()

                            // If disconnecting this session leaves no active server,
                            // service.clearActive is called. Null entries in servers are skipped.
                            var found = false
                            for (s in sm.servers) {
                                if (s != null && s.active) {
                                    found = true
                                    break
                                }
                            }
                            if (!found) service.clearActive()
                            sm.pendingResult = 2
                        }
                        // The ciphers are not re-initialised here, so the ones set up by an
                        // earlier RESULT 0 stay in use. startTime and the network receiver are
                        // also left unchanged.
                        2 -> { // CONNECTED WITHOUT NEW KEYS
                            session.active = true
                            session.ready = true
                            session.state = State.CONNECTED
                            sm.pendingResult = 2
                        }
                    }
                } else {
                    Logger.instance.log(
                        "PacketProcessor",
                        "Server sent wrong token with init response",
                        Logger.Importance.HIGH,
                        true
                    )
                }
            }
        } else if (magicNumber.contentEquals(PacketCodec.MAGIC_SESSION)) {
            // A session packet only refreshes startTime, and only for a connected session. Unknown
            // tokens are dropped.
            val session = sm.findServerByToken(inBundle.getByteArray("SESSION_TOKEN")) ?: return
            if (session.state == State.CONNECTED) {
                session.startTime = SystemClock.elapsedRealtime()
            }
        } else if (magicNumber.contentEquals(PacketCodec.MAGIC_TEXT)) {
            val inSessionToken = inBundle.getByteArray("SESSION_TOKEN")
            val session = sm.findServerByToken(inBundle.getByteArray("SESSION_TOKEN"))

            if (session != null && session.state == State.CONNECTED) {
                // If the session's stored key differs from the token in the packet, the text part
                // is not stored. The reply carries RESULT 1 and the current ackSequence.
                if (!session.sessionKey.contentEquals(inSessionToken)) {
                    sm.setSessionToken(PacketCodec.MAGIC_SEND)
                    val tempBundle = Bundle()
                    tempBundle.putByteArray("SESSION_TOKEN", session.sessionKey)
                    tempBundle.putByte("RESULT", 1.toByte())
                    tempBundle.putByte("PARTS", inBundle.getByte("PARTS"))
                    tempBundle.putByte("PART", inBundle.getByte("PART"))
                    tempBundle.putByte("FOR_WHO", inBundle.getByte("FROM_WHO"))
                    tempBundle.putByteArray("APARTMENT_NUMBER", inBundle.getByteArray("APARTMENT_NUMBER"))
                    tempBundle.putInt("MSG_ID", session.ackSequence)
                    service.setOutBundle(tempBundle)
                    service.sendPacket(session)
                } else {
                    // A MSG_ID different from ackSequence starts a new message. The part map and
                    // counter are cleared, so parts of an unfinished older message are lost.
                    if (session.ackSequence != inBundle.getInt("MSG_ID")) {
                        session.lastSequence = 0
                        session.pending = HashMap()
                        session.ackSequence = inBundle.getInt("MSG_ID")
                    }

                    // Converts the signed byte to 0..255. For example, a PART byte of -2 becomes
                    // 254, and 5 stays 5.
                    val partNum = inBundle.getByte("PART").let { if (it < 0) it + 256 else it.toInt() }
                    var tempBundle: Bundle

                    // A part not seen before is stored, counted and acknowledged with RESULT 0. A
                    // repeated part is acknowledged with RESULT 2 and not counted again, so
                    // retransmissions cannot complete a message early.
                    if (!session.pending.containsKey(partNum)) {
                        session.pending[partNum] = inBundle.getByteArray("TEXT")!!
                        session.lastSequence++
                        sm.setSessionToken(PacketCodec.MAGIC_SEND)

                        tempBundle = Bundle()
                        tempBundle.putByteArray("SESSION_TOKEN", session.sessionKey)
                        tempBundle.putByte("RESULT", 0.toByte())
                        tempBundle.putByte("PARTS", inBundle.getByte("PARTS"))
                        tempBundle.putByte("PART", inBundle.getByte("PART"))
                        tempBundle.putByte("FOR_WHO", inBundle.getByte("FROM_WHO"))
                        tempBundle.putByteArray("APARTMENT_NUMBER", inBundle.getByteArray("APARTMENT_NUMBER"))
                    } else {
                        sm.setSessionToken(PacketCodec.MAGIC_SEND)
                        tempBundle = Bundle()
                        tempBundle.putByteArray("SESSION_TOKEN", session.sessionKey)
                        tempBundle.putByte("RESULT", 2.toByte())
                        tempBundle.putByte("PARTS", inBundle.getByte("PARTS"))
                        tempBundle.putByte("PART", inBundle.getByte("PART"))
                        tempBundle.putByte("FOR_WHO", inBundle.getByte("FROM_WHO"))
                        tempBundle.putByteArray("APARTMENT_NUMBER", inBundle.getByteArray("APARTMENT_NUMBER"))
                    }
                    // Every acknowledgement sends back PARTS, PART and APARTMENT_NUMBER, returns
                    // FROM_WHO as FOR_WHO, and carries the current MSG_ID.
                    tempBundle.putInt("MSG_ID", session.ackSequence)
                    service.setOutBundle(tempBundle)
                    service.sendPacket(session)

                    val totalParts = inBundle.getByte("PARTS").let { if (it < 0) it + 256 else it.toInt() }
                    // The message is complete when the number of distinct parts stored equals
                    // PARTS. For example, with PARTS 3 it completes on the third distinct part.
                    if (session.lastSequence == totalParts) {
                        // All parts received: join them in 128-byte slots
                        val fullMessage = ByteArray(128 * session.pending.size)

                        var i = 0
                        // Part key p is copied to byte offset p*128, so key 2 lands at 256. Keys 0
                        // through totalParts are tried, and missing keys leave zero bytes. Because
                        // i++ runs inside the index, the offset uses i - 1.
                        while (i <= totalParts) {
                            session.pending[i++]?.let { System.arraycopy(it, 0, fullMessage, (i - 1) * 128, it.size) }
                        }

                        val sdf = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault())
                        val currentTime = Date()
                        // The whole buffer, including any trailing zero bytes, is stored as Base64
                        // without padding.
                        val dataString = Base64.encodeToString(fullMessage, Base64.NO_PADDING)
                        // Without an alias, the label is the server string plus a 1-based list
                        // position, so the server at index 0 is shown with 1.
                        val user = if (session.alias.isEmpty()) {
                            "${service.getString(R.string.server)} ${with(sm) { session.findServerIndex() } + 1}"
                        } else {
                            session.alias
                        }

                        val serverId = session.getSessionKey()
                        // The four token bytes form the low 32 bits big-endian, and ackSequence is
                        // XORed into the high 32 bits. Token 01 02 03 04 with ackSequence 5 gives
                        // 0x0000000501020304. Masking with 0xFF keeps negative bytes from
                        // sign-extending.
                        val sessionId = ((serverId[0].toLong() and 0xFFL shl 24) or
                                (serverId[1].toLong() and 0xFFL shl 16) or
                                (serverId[2].toLong() and 0xFFL shl 8) or
                                (serverId[3].toLong() and 0xFFL)) xor
                                (session.ackSequence.toLong() shl 32)
                        val dateString = sdf.format(currentTime)

                        val message = Message2(sessionId, user, dateString, dataString, 1, false)

                        // The insert runs in DatabaseHolder.SCOPE, so packet handling does not
                        // wait for it. The message is stored whether or not a notification
                        // follows.
                        DatabaseHolder.SCOPE.launch {
                            InsertMessageJob(message).execute()
                        }

                        // A notification is shown unless a call is active with soundMode 1.
                        if (!sm.callActive || sm.soundMode != 1) {

                            val message = fullMessage.toString(Charset.forName("windows-1251"))

                            NotificationHelper.createNotificationChannel(
                                service,
                            )

                            val intent =
                                Intent(
                                    service.applicationContext,
                                    MainActivity::class.java,
                                )

                            // A random non-negative request code together with FLAG_CANCEL_CURRENT
                            // makes a fresh PendingIntent each time. Notify id 3 is fixed, so each
                            // new message notification replaces the previous one.
                            var requestCode: Int = Random().nextInt()
                            requestCode = if (requestCode < 0) -requestCode else requestCode

                            val pendingIntent =
                                PendingIntent.getActivity(
                                    service.applicationContext,
                                    requestCode,
                                    intent,
                                    PendingIntent.FLAG_CANCEL_CURRENT,
                                )

                            val builder: NotificationCompat.Builder =
                                NotificationCompat
                                    .Builder(
                                        service.applicationContext,
                                        "ru.solnorix.vdv.notification_messages",
                                    ).setContentTitle(user)
                                    .setContentText(message)
                                    .setSmallIcon(R.drawable.icon_message)
                                    .setContentIntent(pendingIntent)
                                    .setVibrate(
                                        longArrayOf(0, 400, 400, 400, 400),
                                    ).setLights(Color.GREEN, 1000, 3000)

                            val notification = builder.build()

                            val notificationManager =
                                service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                            notificationManager?.notify(3, notification)
                        }
                        // Reassembly state is reset after delivery. With ackSequence at -1, the
                        // next part with any other MSG_ID triggers the reset above, which also
                        // clears pending.
                        session.lastSequence = 0
                        session.ackSequence = -1
                    }
                }
            }
        } else if (magicNumber.contentEquals(PacketCodec.MAGIC_DOOR)) {
            val inSessionToken = inBundle.getByteArray("SESSION_TOKEN")
            val session = sm.findServerByToken(inBundle.getByteArray("SESSION_TOKEN"))

            if (session != null && session.state == State.CONNECTED) {
                // A token mismatch on a call packet is only logged; no reply is sent.
                if (!session.sessionKey.contentEquals(inSessionToken)) {
                    Logger.instance.log("PacketProcessor", "Wrong session token received with call request!", Logger.Importance.HIGH, true)
                } else {
                    val pingTime = System.currentTimeMillis()
                    // deadline and version are recorded before any state check. version falls back
                    // to 0 when IMAGE_NUMBER is absent.
                    session.deadline = pingTime
                    session.version = inBundle.getInt("IMAGE_NUMBER", 0)

                    // The packet is handled here when no server is current or this session is the
                    // current one; any other case goes to the parallel-call branch below.
                    if (sm.currentServer == null || sm.currentServer?.getSessionKey().contentEquals(session.getSessionKey())) {
                        // handleState runs before the switch on sm.state, so the switch sees the
                        // state as it is after handleState.
                        if (inBundle.getBoolean("DOOR_OPENED")) {
                            service.serviceMessenger.sendToClient(13, null)
                            Logger.instance.log("PacketProcessor", "Server accepted door open with call packet, jumping to previous state", Logger.Importance.DEFAULT, true)
                            sm.handleState()
                        }

                        var tempBundle: Bundle
                        when (sm.state) {
                            36 -> {
                                // In state 36 an opened door ends handling with no reply.
                                // Otherwise every branch sets MAGIC_DOOR and starts a reply
                                // holding the session key.
                                if (inBundle.getBoolean("DOOR_OPENED")) return
                                sm.setSessionToken(PacketCodec.MAGIC_DOOR)
                                tempBundle = Bundle()
                                tempBundle.putByteArray("SESSION_TOKEN", session.sessionKey)
                            }
                            33, 35 -> {
                                sm.setSessionToken(PacketCodec.MAGIC_DOOR)
                                tempBundle = Bundle()
                                tempBundle.putByteArray("SESSION_TOKEN", session.sessionKey)
                            }
                            else -> {
                                // An incoming call is shown only if more than 4000 ms have passed
                                // since lastActiveTime and the state is not 34. With pingTime
                                // 10000, lastActiveTime 5000 gives 5000 > 4000 and the call is
                                // shown; lastActiveTime 7000 gives 3000 and it is not.
                                if (pingTime - session.lastActiveTime > 4000L && sm.state != 34) {
                                    Logger.instance.log("PacketProcessor", "Received call request from server", Logger.Importance.DEFAULT, true)
                                    sm.showIncomingCall(session)
                                }
                                sm.setSessionToken(PacketCodec.MAGIC_DOOR)
                                tempBundle = Bundle()
                                tempBundle.putByteArray("SESSION_TOKEN", session.sessionKey)
                            }
                        }
                        // The reply reports doorOpened, ringing as DISMISS, and handsetMode.
                        // sendPacket receives only the session, after the magic and out bundle
                        // have been set.
                        tempBundle.putBoolean("DOOR_OPENED", sm.doorOpened)
                        tempBundle.putBoolean("DISMISS", sm.ringing)
                        tempBundle.putBoolean("HANDSET", sm.handsetMode)
                        service.setOutBundle(tempBundle)
                        service.sendPacket(session)

                    } else {
                        // Another server is in a call: report a parallel call or dismiss this one
                        val servers = sm.servers
                        // The entry is matched by the hex of its session key. The index sent to
                        // the client is that entry's position in servers.
                        for (index in servers.indices) {
                            val other = servers[index]
                            if (other != null && other.sessionKeyHex() == session.sessionKeyHex()) {
                                // After more than 4000 ms of inactivity, a parallel call is
                                // reported to the client with the index. The beep plays only in
                                // state 35 while secure is false, and secure is then set true, so
                                // later packets do not beep again. No packet is sent back.
                                if (System.currentTimeMillis() - other.lastActiveTime > 4000L) {
                                    service.serviceMessenger.sendToClient(15, index)
                                    if (sm.state == 35 && !other.secure) {
                                        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build()
                                        val audioManager = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                                        if (audioManager != null) {
                                            // The player releases itself when playback completes.
                                            // No beep plays if AudioManager is unavailable.
                                            MediaPlayer.create(service, R.raw.beep, audioAttributes, audioManager.generateAudioSessionId())
                                                .apply { setOnCompletionListener { it.release() } }.start()
                                        }
                                        Logger.instance.log("PacketProcessor", "Parallel call received from :${session.sessionKeyHex()} - ${session.host}:${session.port}", Logger.Importance.DEFAULT, true)
                                    }
                                    other.interval = pingTime
                                    other.secure = true
                                    return
                                }
                                // Otherwise the decoded inBundle is reused as the reply, with
                                // DISMISS set, the door closed and the handset off, and it is sent
                                // straight through a new PacketCodec.
                                inBundle.putBoolean("DISMISS", true)
                                inBundle.putBoolean("DOOR_OPENED", false)
                                inBundle.putBoolean("HANDSET", false)
                                val outPkt = try {
                                    PacketCodec(
                                        PacketCodec.MAGIC_DOOR,
                                        inBundle,
                                        session.encryptCipher
                                    )
                                } catch (e: InvalidParameterException) {
                                    null
                                }
                                if (outPkt != null) {
                                    service.sendPacketToServer(session, outPkt)
                                }
                                return
                            }
                        }
                    }
                }
            }
        } else if (magicNumber.contentEquals(PacketCodec.MAGIC_AUDIO)) {
            val session = sm.findServerByToken(inBundle.getByteArray("SESSION_TOKEN"))
            if (session != null && session.state == State.CONNECTED) {
                // While another server is current, the packet is answered with 128 zero audio
                // bytes and DIALOG false, and nothing is queued. No reply is sent if sessionKey is
                // null.
                if (sm.currentServer != null && sm.currentServer!!.sessionKeyHex() != session.sessionKeyHex()) {
                    // Another server is in a call: answer with silence
                    if (session.sessionKey != null) {
                        val tempBundle = Bundle()
                        tempBundle.putByteArray("SESSION_TOKEN", session.sessionKey)
                        tempBundle.putBoolean("DOOR_OPENED", false)
                        tempBundle.putBoolean("DIALOG", false)
                        tempBundle.putBoolean("HANDSET", false)
                        tempBundle.putByte("NUMBER", 0.toByte())
                        tempBundle.putByteArray("AUDIO_DATA", ByteArray(128))
                        tempBundle.putByte("BPSX", 1.toByte())
                        val outPkt = try {
                            PacketCodec(
                                PacketCodec.MAGIC_AUDIO,
                                tempBundle,
                                session.encryptCipher
                            )
                        } catch (e: InvalidParameterException) {
                            null
                        }
                        if (outPkt != null) {
                            service.sendPacketToServer(session, outPkt)
                        }
                    }
                    return
                }
                if (inBundle.getBoolean("DOOR_OPENED")) {
                    service.serviceMessenger.sendToClient(13, null)
                    Logger.instance.log(
                        "PacketProcessor",
                        "Server accepted door open with sound packet, jumping to previous state",
                        Logger.Importance.DEFAULT,
                        true
                    )
                    sm.handleState()
                }
                // DIALOG false in state 35 sends message 7 to the service's own incomingMessenger.
                // A RemoteException is logged and processing continues.
                if (!inBundle.getBoolean("DIALOG") && sm.state == 35) {
                    Logger.instance.log(
                        "PacketProcessor",
                        "Server finished audio call",
                        Logger.Importance.HIGH,
                        true
                    )
                    try {
                        service.serviceMessenger.incomingMessenger.send(
                            Message.obtain(
                                null,
                                7
                            )
                        )
                    } catch (e: RemoteException) {
                        Logger.instance.log(
                            "PacketProcessor",
                            "Remote exception: $e\n$e",
                            Logger.Importance.HIGH,
                            true
                        )
                    }
                }

                val state: Int = sm.state
                // In states 37 and 32 the audio is not played, and a silent frame with the current
                // flags is returned instead. In state 34 startAudioCall runs before the frame is
                // queued.
                if (state != 37 && state != 32) {
                    if (state == 34) {
                        Logger.instance.log(
                            "PacketProcessor",
                            "Received sound from server",
                            Logger.Importance.DEFAULT,
                            true
                        )
                        sm.startAudioCall()
                    }

                    // lastRetryTime is refreshed for every frame that reaches this point, even one
                    // that is then dropped.
                    sm.lastRetryTime = System.currentTimeMillis()

                    val audioData = inBundle.getByteArray("AUDIO_DATA")
                    val audioQueue = AudioHandler.audioQueue
                    if (audioData != null) {
                        if (audioQueue != null) {
                            try {
                                // An IllegalStateException from push is logged and the frame is
                                // dropped. With no queue, the frame is dropped without a log.
                                audioQueue.push(audioData)
                            } catch (e: IllegalStateException) {
                                Logger.instance.log(
                                    "AudioHandler",
                                    "$e",
                                    Logger.Importance.MEDIUM,
                                    false
                                )
                            }
                        }
                    } else {
                        Logger.instance.log(
                            "PacketProcessor",
                            "Audio data is null",
                            Logger.Importance.HIGH,
                            false
                        )
                    }
                } else {
                    val tempBundle = Bundle()
                    tempBundle.putByteArray("SESSION_TOKEN", session.sessionKey)
                    tempBundle.putBoolean("DOOR_OPENED", sm.doorOpened)
                    tempBundle.putBoolean("DIALOG", sm.audioActive)
                    tempBundle.putBoolean("HANDSET", sm.handsetMode)
                    tempBundle.putByte("NUMBER", 0.toByte())
                    tempBundle.putByteArray("AUDIO_DATA", ByteArray(128))
                    tempBundle.putByte("BPSX", 1.toByte())
                    service.setOutBundle(tempBundle)
                    // Here the magic is set after the out bundle; both are in place before
                    // sendPacket.
                    sm.setSessionToken(PacketCodec.MAGIC_AUDIO)
                    service.sendPacket(session)
                }
            }
        } else {
            // An unknown magic number is logged as four signed decimal bytes, so 0xff appears as
            // -1.
            Logger.instance.log(
                "PacketProcessor",
                String.format(
                    "Received packet with broken header: %d %d %d %d",
                    magicNumber[0].toInt(), magicNumber[1].toInt(),
                    magicNumber[2].toInt(), magicNumber[3].toInt()
                ),
                Logger.Importance.HIGH, true
            )
        }
    }
}
