/*
 * Keeps a UDP link with three configured servers and drives call handling from one background
 * loop. onStartCommand runs first on the main thread: it sets up the foreground notification, the
 * CallTimers tasks and two broadcast receivers, then hands the intent to onHandleIntent on the
 * worker thread. onHandleIntent loads the server settings into callStateMachine, starts the chosen
 * servers, opens a non-blocking DatagramChannel and loops until callStateMachine.running is false.
 * On each pass it switches on callStateMachine.pendingResult to sleep, receive, send outBundle or
 * send session packets, then runs checkTimeouts. The send helpers share the one channel, and each
 * receive or send case sets pendingResult back to 2 so the next pass receives again.
 */
package ru.solnorix.vdv.udp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import kotlin.collections.ArraysKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.audio.queue.AudioHandler;
import app.audio.queue.MutedPlayer;
import app.logger.Logger;
import app.logger.SettingsStore;
import app.database.helper.tasks.DatabaseHolder;
import app.database.helper.tasks.InsertVisitorJob;
import app.database.helper.tasks.Visitor;
import udp.service.messenger.ServiceMessenger;
import app.audiocall.state.CallActionReceiver;
import app.audiocall.state.CallState;
import app.audiocall.state.CallTimers;
import app.audiocall.state.PacketCodec;
import app.audiocall.state.PacketProcessor;
import app.audiocall.state.ReceiverRegistry;
import app.audiocall.state.Session;
import app.audiocall.state.StopServiceReceiver;

import ru.solnorix.vdv.R;
import ru.solnorix.vdv.udp.helper.WakeUpAlarm;
import ru.solnorix.vdv.ui.main.MainActivity;
import util.SdkLevel;
import util.Validators;

/**
 * As an IntentService, onHandleIntent runs on one worker thread and its loop holds that thread for
 * the whole life of the service, so later start intents wait in the queue until the loop returns.
 */
public final class UdpForegroundService extends IntentService {

    public final String logTag = "UdpForegroundService";
    /**
     * Holds the server sessions, the numeric call state, the timestamps read by checkTimeouts, and
     * pendingResult, which selects what the loop does next. The state machine and the messenger
     * get only a weak reference to this service.
     */
    public final CallState callStateMachine;
    public final ServiceMessenger serviceMessenger;
    /**
     * sendPacket encodes whatever bundle this holds at the moment it runs, so a caller must set it
     * before pendingResult becomes 3.
     */
    public Bundle outBundle;
    /**
     * Null until onHandleIntent opens it. Every send method checks for null and sends nothing
     * while it is unset.
     */
    public DatagramChannel channel;
    /**
     * Lets pollAndSleep limit status updates to one per 250 ms when the sleep itself is shorter
     * than that.
     */
    public long lastUpdateTime;
    /**
     * These three defaults match the fallbacks used when SettingsStore.prefs is null, and
     * onHandleIntent overwrites all three at start.
     */
    public boolean useMutedPlayer = true;
    public boolean pauseMutedPlayer = true;
    public int sleepTime = 500;

    public UdpForegroundService() {
        // The name given here is the worker thread's name, but onHandleIntent renames the thread
        // as soon as it starts.
        super("AppForegroundService");
        this.callStateMachine = new CallState(new WeakReference(this));
        this.serviceMessenger = new ServiceMessenger(new WeakReference(this));
    }

    public final void setOutBundle(Bundle bundle) {
        this.outBundle = bundle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients talk to the service through the ServiceMessenger's incoming messenger and
        // not through start intents.
        return this.serviceMessenger.incomingMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Clears the static flag that onStartCommand sets, so isRunning is true only between those
        // two callbacks.
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The outer try lets onHandleIntent pass on checked throwables, such as an IOException
        // from closing the channel during teardown, through sneakyThrow without declaring them.
        try {
            int sleepTime2;
            boolean useMuted;
            Thread.currentThread().setName("UdpForegroundServiceThread");
            // Each setting falls back to its default when SettingsStore.prefs is null, and the
            // null check is repeated before every read.
            SharedPreferences sharedPreferences = SettingsStore.prefs;
            if (sharedPreferences != null) {
                sleepTime2 = sharedPreferences.getInt("SLEEP_TIME", 500);
            } else {
                sleepTime2 = 500;
            }
            SharedPreferences sharedPreferences2 = SettingsStore.prefs;
            if (sharedPreferences2 != null) {
                useMuted = sharedPreferences2.getBoolean("USE_MUTED_PLAYER", true);
            } else {
                useMuted = true;
            }
            SharedPreferences sharedPreferences3 = SettingsStore.prefs;
            if (sharedPreferences3 != null) {
                sharedPreferences3.getInt("WAKE_UP_INTERVAL", -1);
            }
            SharedPreferences sharedPreferences4 = SettingsStore.prefs;
            boolean pauseMuted = sharedPreferences4 != null ? sharedPreferences4.getBoolean("PAUSE_MUTED_PLAYER", true) : true;
            this.sleepTime = sleepTime2;
            this.useMutedPlayer = useMuted;
            this.pauseMutedPlayer = pauseMuted;
            Logger.log$default(Logger.instance, this.logTag, "Service started", null, true, 4);
            if (this.useMutedPlayer) {
                // The muted player starts before any network work. pollAndSleep pauses and resumes
                // it around each sleep when pauseMutedPlayer is set, and teardown releases it only
                // when useMutedPlayer is true.
                MutedPlayer.start(this);
                Logger.log$default(Logger.instance, this.logTag, "Using muted player to prevent freezing", null, true, 4);
            } else {
                Logger.log$default(Logger.instance, this.logTag, "Not using muted player", null, true, 4);
            }
            Logger.log$default(Logger.instance, this.logTag, Intrinsics.stringPlus("Sleep time set to ", Integer.valueOf(this.sleepTime)), null, true, 4);
            Logger.log$default(Logger.instance, this.logTag, Intrinsics.stringPlus("Pause muted player set to ", Boolean.valueOf(this.pauseMutedPlayer)), null, true, 4);
            // A value of -1 selects the branch that starts every enabled server. It is kept when
            // the intent is null or has no SERVER_NUMBER extra. The values 0, 1 or 2 restart just
            // that one slot.
            int intExtra = -1;
            if (intent != null) {
                intent.getBooleanExtra("AUTOSTART", false);
                intExtra = intent.getIntExtra("SERVER_NUMBER", -1);
            }
            SettingsStore.ServerCredentials credentials = SettingsStore.loadPrimaryServerCredentials();
            // Slots 0, 1 and 2 take the primary, secondary and tertiary credentials, so the
            // getServer calls below read the sessions built from these values.
            this.callStateMachine.saveServer(0, credentials.ip, credentials.alias, credentials.login, credentials.password, credentials.port);
            SettingsStore.ServerCredentials credentials2 = SettingsStore.loadSecondaryServerCredentials();
            this.callStateMachine.saveServer(1, credentials2.ip, credentials2.alias, credentials2.login, credentials2.password, credentials2.port);
            SettingsStore.ServerCredentials credentials3 = SettingsStore.loadTertiaryServerCredentials();
            this.callStateMachine.saveServer(2, credentials3.ip, credentials3.alias, credentials3.login, credentials3.password, credentials3.port);
            // running must be true before the loop starts. When no server is enabled, the branch
            // below clears it, so the loop exits on its first check and teardown runs at once.
            this.callStateMachine.running = true;
            CallState callState2 = this.callStateMachine;
            Session server0 = callState2.getServer(0);
            Session server1 = callState2.getServer(1);
            Session server2 = callState2.getServer(2);
            // The credentials are loaded a second time only to read their enabled flags for the
            // branch below.
            SettingsStore.ServerCredentials enabled1 = SettingsStore.loadPrimaryServerCredentials();
            SettingsStore.ServerCredentials enabled2 = SettingsStore.loadSecondaryServerCredentials();
            SettingsStore.ServerCredentials enabled3 = SettingsStore.loadTertiaryServerCredentials();

            boolean enabled1B = enabled1.enabled;
            boolean enabled2B = enabled2.enabled;
            boolean enabled3B = enabled3.enabled;

            {
                if (intExtra == -1) {
                    if (enabled1B || enabled2B || enabled3B) {
                        // Each enabled slot that has a session gets its host resolved and
                        // beginConnect called. A disabled slot is skipped without touching its
                        // session.
                        if (enabled1B && server0 != null) {
                            try {
                                // The address is resolved from server0.host. If resolution
                                // fails, the failure is logged, this server is not connected, and
                                // the other servers are still tried.
                                InetAddress inetAddress = InetAddress.getByName(server0.host);
                                server0.address = inetAddress;
                                server0.beginConnect();
                            } catch (UnknownHostException e) {
                                StringBuilder builder = new StringBuilder("Unknown host exception: ");
                                builder.append(e.getMessage());
                                builder.append('\n');
                                builder.append(Log.getStackTraceString(e));
                                Logger.instance.log(this.logTag, builder.toString(), Logger.Importance.HIGH, true);
                            }
                        }
                        if (enabled2B && server1 != null) {
                            try {
                                InetAddress inetAddress2 = InetAddress.getByName(server1.host);
                                server1.address = inetAddress2;
                                server1.beginConnect();
                            } catch (UnknownHostException e) {
                                StringBuilder builder = new StringBuilder("Unknown host exception: ");
                                builder.append(e.getMessage());
                                builder.append('\n');
                                builder.append(Log.getStackTraceString(e));
                                Logger.instance.log(this.logTag, builder.toString(), Logger.Importance.HIGH, true);
                            }
                        }
                        if (enabled3B && server2 != null) {
                            try {
                                InetAddress inetAddress3 = InetAddress.getByName(server2.host);
                                server2.address = inetAddress3;
                                server2.beginConnect();
                            } catch (UnknownHostException e) {
                                StringBuilder builder = new StringBuilder("Unknown host exception: ");
                                builder.append(e.getMessage());
                                builder.append('\n');
                                builder.append(Log.getStackTraceString(e));
                                Logger.instance.log(this.logTag, builder.toString(), Logger.Importance.HIGH, true);
                            }
                        }
                        // Setting 2 makes the first loop pass a receive.
                        this.callStateMachine.pendingResult = 2;
                    } else {
                        // With all three servers disabled nothing is connected and running goes
                        // false, so the service starts, tears down and stops.
                        this.callStateMachine.running = false;
                    }
                } else {
                    // Here the session's active flag is first refreshed from settings, so a slot
                    // that is now disabled is marked inactive, is not connected, and is skipped by
                    // the send methods.
                    if (intExtra == 0) {
                        if (server0 != null) {
                            server0.active = enabled1.enabled;
                            boolean b = server0.active;
                            if (b) {
                                try {
                                    InetAddress inetAddress4 = InetAddress.getByName(server0.host);
                                    server0.address = inetAddress4;
                                    server0.beginConnect();
                                } catch (UnknownHostException e) {
                                    StringBuilder builder = new StringBuilder("Unknown host exception: ");
                                    builder.append(e.getMessage());
                                    builder.append('\n');
                                    builder.append(Log.getStackTraceString(e));
                                    Logger.instance.log(this.logTag, builder.toString(), Logger.Importance.HIGH, true);
                                }
                            }
                        }
                    } else if (intExtra == 1) {
                        if (server1 != null) {
                            server1.active = enabled2.enabled;
                            boolean b2 = server1.active;
                            if (b2) {
                                try {
                                    InetAddress inetAddress5 = InetAddress.getByName(server1.host);
                                    server1.address = inetAddress5;
                                    server1.beginConnect();
                                } catch (UnknownHostException e) {
                                    StringBuilder builder = new StringBuilder("Unknown host exception: ");
                                    builder.append(e.getMessage());
                                    builder.append('\n');
                                    builder.append(Log.getStackTraceString(e));
                                    Logger.instance.log(this.logTag, builder.toString(), Logger.Importance.HIGH, true);
                                }
                            }
                        }
                    } else if (intExtra == 2 && server2 != null) {
                        // The tertiary slot reads its enabled flag from a fresh load, while slots
                        // 0 and 1 use the copies loaded above. Both come from the same settings.
                        server2.active = SettingsStore.loadTertiaryServerCredentials().enabled;
                        boolean b3 = server2.active;
                        if (b3) {
                            try {
                                InetAddress inetAddress6 = InetAddress.getByName(server2.host);
                                server2.address = inetAddress6;
                                server2.beginConnect();
                            } catch (UnknownHostException e) {
                                StringBuilder builder = new StringBuilder("Unknown host exception: ");
                                builder.append(e.getMessage());
                                builder.append('\n');
                                builder.append(Log.getStackTraceString(e));
                                Logger.instance.log(this.logTag, builder.toString(), Logger.Importance.HIGH, true);
                            }
                        }
                    }
                    // Set even when SERVER_NUMBER is outside 0 to 2, in which case no server is
                    // restarted and the loop only receives.
                    this.callStateMachine.pendingResult = 2;
                }
            }
            CallTimers.startConnectionCheck();
            try {
                try {
                    // The channel is not bound explicitly. DatagramChannel binds it to an
                    // automatically assigned local port on the first send or receive.
                    DatagramChannel open = DatagramChannel.open();
                    this.channel = open;
                    DatagramSocket socket = open == null ? null : open.socket();
                    if (socket != null) {
                        socket.setReuseAddress(true);
                    }
                    DatagramChannel datagramChannel = this.channel;
                    if (datagramChannel != null) {
                        // In non-blocking mode receive returns null at once when no datagram is
                        // waiting. Case 2 relies on that to tell an empty queue from a packet.
                        datagramChannel.configureBlocking(false);
                    }
                    this.callStateMachine.setIdle();
                    // The retry alarm set here is cancelled in both teardown paths.
                    WakeUpAlarm.scheduleRetryAlarm(this);
                    while (true) {
                        // running is read only here, once per pass, so clearActive or the
                        // no-servers branch stops the loop only after the current pass ends.
                        if (!this.callStateMachine.running) {
                            break;
                        }
                        // Every action except idling or sleeping in state 32 ends with a timeout check
                        switch (this.callStateMachine.pendingResult) {
                            case 0:
                                // Case 0 sleeps and then continues, so the pass skips
                                // checkTimeouts.
                                pollAndSleep((long) this.sleepTime);
                                continue;
                            case 2:
                                try {
                                    // A fresh zeroed 1000-byte buffer is made on every receive.
                                    // DatagramChannel drops any bytes of a datagram beyond the
                                    // buffer's capacity, so a 1200-byte datagram arrives as its
                                    // first 1000 bytes.
                                    byte[] data = new byte[1000];
                                    for (int index = 0; index < 1000; index++) {
                                        data[index] = 0;
                                    }
                                    ByteBuffer wrap = ByteBuffer.wrap(data);
                                    DatagramChannel datagramChannel2 = this.channel;
                                    SocketAddress receive = datagramChannel2 == null ? null : datagramChannel2.receive(wrap);
                                    if (receive != null) {
                                        // The packet is given the full length of 1000 whatever was
                                        // received. For example, a 60-byte datagram reaches
                                        // PacketProcessor as 60 data bytes followed by 940 zeros.
                                        PacketProcessor.INSTANCE.process(this, new DatagramPacket(data, 1000, receive));
                                        wrap.rewind();
                                        ArraysKt.fill(data, (byte) 0, 0, data.length);
                                    } else {
                                        // Nothing was waiting. A call dismissed more than 4000 ms
                                        // ago drops to idle: with callEndTime 10 000 and now 14
                                        // 001, the difference 4001 triggers setIdle.
                                        int state = this.callStateMachine.state;
                                        if (state == 37 && new Date().getTime() - this.callStateMachine.callEndTime > 4000) {
                                            Logger.log$default(Logger.instance, this.logTag, "Falling to IDLE state due to dismiss call timeout", null, true, 4);
                                            this.callStateMachine.setIdle();
                                        }
                                        // In state 32 an empty receive sleeps like case 0 and
                                        // skips checkTimeouts. In any other state the loop falls
                                        // through to checkTimeouts and receives again with no
                                        // pause.
                                        if (state == 32) {
                                            pollAndSleep((long) this.sleepTime);
                                            continue;
                                        }
                                    }
                                } catch (SocketTimeoutException unused) {
                                    // Uses the same rules as the empty-receive path above but
                                    // without the log line, so either way of finding no data ends
                                    // in the same state changes.
                                    int state = this.callStateMachine.state;
                                    if (state == 37 && new Date().getTime() - this.callStateMachine.callEndTime > 4000) {
                                        this.callStateMachine.setIdle();
                                    }
                                    if (state == 32) {
                                        pollAndSleep((long) this.sleepTime);
                                        continue;
                                    }
                                } catch (IOException e) {
                                    StringBuilder builder = new StringBuilder("IO exception: ");
                                    builder.append(e.getMessage());
                                    builder.append('\n');
                                    builder.append(Log.getStackTraceString(e));
                                    Logger.instance.log(this.logTag, builder.toString(), Logger.Importance.HIGH, true);
                                }
                                // This break leaves the switch, not the while loop.
                                break;
                            case 3:
                                // sendPacket() returns pendingResult to 2 whether or not the
                                // packet went out, so the next pass receives again.
                                sendPacket(this.callStateMachine.lastServer);
                                break;
                            case 4:
                                // sendSessionPackets sets pendingResult back to 2 in a finally
                                // block, even when a send fails.
                                sendSessionPackets();
                                break;
                        }
                        // Runs after the receive and send cases, so the call timeouts are checked
                        // at most once per pass.
                        checkTimeouts();
                    }
                } catch (SocketException e) {
                    StringBuilder builder = new StringBuilder("Socket exception: ");
                    builder.append(e.getMessage());
                    builder.append('\n');
                    builder.append(Log.getStackTraceString(e));
                    Logger.instance.log(this.logTag, builder.toString(), Logger.Importance.HIGH, true);
                } catch (Exception e) {
                    StringBuilder builder = new StringBuilder("Exception occurred: ");
                    builder.append(e.getMessage());
                    builder.append('\n');
                    builder.append(Log.getStackTraceString(e));
                    Logger.instance.log(this.logTag, builder.toString(), Logger.Importance.HIGH, true);
                }
            } catch (Throwable th) {
                this.callStateMachine.reset();
                DatagramChannel datagramChannel3 = this.channel;
                if (datagramChannel3 != null) {
                    datagramChannel3.disconnect();
                }
                DatagramChannel datagramChannel4 = this.channel;
                if (datagramChannel4 != null) {
                    datagramChannel4.close();
                }
                WakeUpAlarm.cancelAlarm(this);
                CallTimers.stopAll();
                if (this.useMutedPlayer) {
                    MutedPlayer.release();
                }
                ReceiverRegistry.unregisterReceivers(this);
                Logger.log$default(Logger.instance, this.logTag, "Service stopped", null, true, 4);
                stopForeground(true);
                stopSelf();
                throw th;
            }
            // Normal teardown runs when running went false or after a logged exception. The state
            // is reset before the channel closes, and stopSelf comes last, after the receivers are
            // unregistered.
            this.callStateMachine.reset();
            DatagramChannel datagramChannel5 = this.channel;
            if (datagramChannel5 != null) {
                datagramChannel5.disconnect();
            }
            DatagramChannel datagramChannel6 = this.channel;
            if (datagramChannel6 != null) {
                datagramChannel6.close();
            }
            WakeUpAlarm.cancelAlarm(this);
            CallTimers.stopAll();
            if (this.useMutedPlayer) {
                MutedPlayer.release();
            }
            ReceiverRegistry.unregisterReceivers(this);
            Logger.log$default(Logger.instance, this.logTag, "Service stopped", null, true, 4);
            stopForeground(true);
            stopSelf();
        } catch (Throwable throwable) {
            // sneakyThrow never returns. Writing throw in front of it only satisfies the
            // compiler's check that the method ends.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Each block below compares now with a timestamp held in callStateMachine and acts only in the
     * matching state, so at most a few state-specific checks run per call, followed by the
     * 10-second settings sync.
     */
    public final void checkTimeouts() {
        String sessionKeyHex;
        long now = new Date().getTime();
        CallState callState = this.callStateMachine;
        // The log text ties state 36 to an opened door. After more than 2000 ms since
        // lastPingTime, handleState is called to leave it.
        if (callState.state == 36 && now - callState.lastPingTime > 2000) {
            Logger.log$default(Logger.instance, this.logTag, "Jumping to previous state due to door opened timeout", null, true, 4);
            this.callStateMachine.handleState();
        }
        Session session = this.callStateMachine.currentServer;
        // The current server's key is used to tell it apart from parallel sessions. It falls back
        // to an empty string when there is no current server or no key.
        if (session == null || (sessionKeyHex = session.sessionKeyHex()) == null) {
            sessionKeyHex = "";
        }
        CallState callState2 = this.callStateMachine;
        if (callState2.state == 35) {
            long lastRetryTime = callState2.lastRetryTime;
            // A lastRetryTime of 0 or less turns this check off. Otherwise a gap over 3000 ms
            // stops the audio queue and refreshes the connection, for example lastRetryTime 50 000
            // and now 53 001.
            if (lastRetryTime > 0 && now - lastRetryTime > 3000) {
                Logger.log$default(Logger.instance, this.logTag, "Stopping call due to audio call time out", null, true, 4);
                AudioHandler.stopAudioQueue();
                this.serviceMessenger.refreshConnection();
            }
            Session[] sessionArr = this.callStateMachine.servers;
            // length is the last valid index. The length >= 0 test skips an empty array, and the
            // loop then visits indexes 0 to length inclusive, breaking after the last one.
            int length = sessionArr.length - 1;
            if (length >= 0) {
                int i = 0;
                while (true) {
                    int next = i + 1;
                    Session session2 = sessionArr[i];
                    // Only other servers that are still secure and whose deadline is more than
                    // 5000 ms old are cancelled. Clearing secure makes message 16 go out at most
                    // once per server until secure is set again.
                    if (session2 != null && !Intrinsics.areEqual(session2.sessionKeyHex(), sessionKeyHex)
                            && now - session2.deadline > 5000 && session2.secure) {
                        Logger.log$default(Logger.instance, this.logTag,
                                Intrinsics.stringPlus("Cancelling parallel call due to audio call timeout. Server: ", Integer.valueOf(i)),
                                null, true, 4);
                        this.serviceMessenger.sendToClient(16, Integer.valueOf(i));
                        session2.secure = false;
                    }
                    if (next > length) {
                        break;
                    }
                    i = next;
                }
            }
        }
        CallState callState3 = this.callStateMachine;
        if (callState3.state == 33) {
            Session[] sessionArr2 = callState3.servers;
            int length2 = sessionArr2.length - 1;
            if (length2 >= 0) {
                int i = 0;
                while (true) {
                    int next = i + 1;
                    Session session3 = sessionArr2[i];
                    if (session3 != null) {
                        Long deadline = session3.deadline;
                        Long interval = session3.interval;
                        // Both the deadline and the interval must be over 5000 ms old. With now 30
                        // 000, deadline 24 000 and interval 26 000, the gaps are 6000 and 4000, so
                        // nothing happens yet.
                        if (now - deadline > 5000 && now - interval > 5000) {
                            // The current server's timeout cancels the connection and returns to
                            // idle. A timed-out parallel server only gets message 16 sent to the
                            // client, and only while it is still secure.
                            if (Intrinsics.areEqual(session3.sessionKeyHex(), sessionKeyHex)) {
                                StringBuilder builder = new StringBuilder("Dismissing call due to call timeout. Server ");
                                builder.append(session3.sessionKeyHex());
                                builder.append(". ");
                                builder.append(now);
                                builder.append(' ');
                                builder.append(deadline);
                                builder.append(' ');
                                builder.append(interval);
                                Logger.log$default(Logger.instance, this.logTag, builder.toString(), null, true, 4);
                                this.serviceMessenger.cancelConnection();
                                this.callStateMachine.setIdle();
                            } else if (session3.secure) {
                                this.serviceMessenger.sendToClient(16, Integer.valueOf(i));
                                session3.secure = false;
                            }
                        }
                    }
                    if (next > length2) {
                        break;
                    }
                    i = next;
                }
            }
        }
        CallState callState4 = this.callStateMachine;
        // A gap over 4000 ms since waitingSoundTime cancels the connection. The state itself is
        // not changed here.
        if (callState4.state == 34 && now - callState4.waitingSoundTime > 4000) {
            Logger.log$default(Logger.instance, this.logTag, "Dismissing call due to sound timeout", null, true, 4);
            this.serviceMessenger.cancelConnection();
        }
        // About every 10 seconds the enabled flags are read again. If all three are off,
        // clearActive stops the loop after this pass. lastSyncTime moves forward either way.
        if (now - this.callStateMachine.lastSyncTime > 10000) {
            SettingsStore.ServerCredentials c = SettingsStore.loadPrimaryServerCredentials();
            boolean enabled1 = c.enabled;
            SettingsStore.ServerCredentials credentials2 = SettingsStore.loadSecondaryServerCredentials();
            boolean enabled2 = credentials2.enabled;
            SettingsStore.ServerCredentials credentials3 = SettingsStore.loadTertiaryServerCredentials();
            boolean enabled3 = credentials3.enabled;
            if (!enabled1 && !enabled2 && !enabled3) {
                clearActive();
            }
            this.callStateMachine.lastSyncTime = now;
        }
    }

    /**
     * Sends one session packet to each active and ready server. Each packet carries that server's
     * own sessionKey and is encrypted with its own cipher.
     */
    public final void sendSessionPackets() {
        try {
            for (Session session : this.callStateMachine.servers) {
                if (session != null && session.active && session.ready) {
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("SESSION_TOKEN", session.sessionKey);
                    PacketCodec packetCodec = null;
                    try {
                        // If the codec rejects its input, that server is skipped and the rest
                        // still get their packets.
                        packetCodec = new PacketCodec(PacketCodec.MAGIC_SESSION, bundle, session.encryptCipher);
                    } catch (InvalidParameterException unused) {
                    }
                    if (packetCodec != null) {
                        byte[] data = packetCodec.data;
                        DatagramPacket datagramPacket = new DatagramPacket(data, data.length, session.address, session.port);
                        ByteBuffer wrap = ByteBuffer.wrap(datagramPacket.getData());
                        DatagramChannel datagramChannel = this.channel;
                        if (datagramChannel != null) {
                            datagramChannel.send(wrap, datagramPacket.getSocketAddress());
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.instance.log(this.logTag, "IO exception: " + e.getMessage() + "\n" + Log.getStackTraceString(e), Logger.Importance.HIGH, true);
        } finally {
            this.callStateMachine.pendingResult = 2;
        }
    }

    /**
     * This sends outBundle to the given server. A null or inactive server, or a packet that cannot
     * be built, sends nothing. Either way pendingResult returns to 2, so the loop receives again.
     */
    public final void sendPacket(Session session) {
        if (session != null && session.active) {
            try {
                PacketCodec packetCodec = null;
                try {
                    byte[] sessionToken = this.callStateMachine.sessionToken;
                    // The shared sessionToken of the state machine is used here as the codec's
                    // first argument, where the login and session builders pass a MAGIC_ constant.
                    packetCodec = new PacketCodec(sessionToken, this.outBundle, session.encryptCipher);
                } catch (InvalidParameterException unused) {
                }
                if (packetCodec != null) {
                    byte[] data = packetCodec.data;
                    DatagramPacket datagramPacket = new DatagramPacket(data, data.length, session.address, session.port);
                    ByteBuffer wrap = ByteBuffer.wrap(datagramPacket.getData());
                    DatagramChannel datagramChannel = this.channel;
                    if (datagramChannel != null) {
                        datagramChannel.send(wrap, datagramPacket.getSocketAddress());
                    }
                }
            } catch (IOException e) {
                StringBuilder builder = new StringBuilder("IO exception: ");
                builder.append(e.getMessage());
                builder.append('\n');
                builder.append(Log.getStackTraceString(e));
                Logger.instance.log(this.logTag, builder.toString(), Logger.Importance.HIGH, true);
            }
        }
        // Outside the session check, so a null or inactive session still sends the loop back to
        // receiving.
        this.callStateMachine.pendingResult = 2;
    }

    /**
     * Sends any pending logins, pushes a status update to the client, then sleeps with the muted
     * player paused. Case 0 and the state-32 receive path both reach it.
     */
    public final void pollAndSleep(long millis) {
        try {
            for (Session session : this.callStateMachine.servers) {
                if (session != null) {
                    if (!Intrinsics.areEqual(session.host, "")) {
                        // A login goes out only when the session is active, not yet ready, and
                        // retries is below 1. Sessions with an empty host are skipped before this
                        // test.
                        if (!((!session.active || session.ready) ? false : session.retries < 1)) {
                            continue;
                        } else {
                            sendLoginPacket(session);
                        }
                    }
                }
            }
            // Sleeps shorter than 250 ms send message 14 only when more than 250 ms have passed
            // since the last one. With 100 ms sleeps and little other work, roughly every third
            // call sends it. Longer sleeps send it every time.
            if (millis < 250) {
                if (new Date().getTime() - this.lastUpdateTime > 250) {
                    this.serviceMessenger.sendToClient(14, this.callStateMachine);
                    this.lastUpdateTime = new Date().getTime();
                }
            } else {
                this.serviceMessenger.sendToClient(14, this.callStateMachine);
            }
            if (this.useMutedPlayer && this.pauseMutedPlayer) {
                try {
                    // The player is paused only if it exists and is playing. An
                    // IllegalStateException from it is ignored so the sleep still happens.
                    if (MutedPlayer.player != null && MutedPlayer.player.isPlaying()) {
                        MutedPlayer.player.pause();
                    }
                } catch (IllegalStateException unused) {
                }
            }
            // If this sleep is interrupted, the catch below swallows it and the resume step after
            // it is skipped.
            Thread.sleep(millis);
            if (this.useMutedPlayer && this.pauseMutedPlayer) {
                MutedPlayer.resume();
            }
        } catch (InterruptedException unused) {
        }
    }

    /**
     * Only clears the running flag. The loop in onHandleIntent sees it at its next check and then
     * runs the teardown.
     */
    public final void clearActive() {
        this.callStateMachine.running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MainActivity.setUp(this);
        // The CallTimers handler and tasks are static. Each start command replaces them with new
        // ones tied to the main looper and to a weak reference to this service.
        CallTimers.mainHandler = new Handler(getMainLooper());
        CallTimers.keepAliveTask = new CallTimers.ServiceKeepAlive(new WeakReference(this));
        CallTimers.connectionCheckTask = new CallTimers.ConnectionChecker(new WeakReference(this));
        CallTimers.ringtonePlayer = new CallTimers.RingtonePlayer(new WeakReference(this), 100000L, 100000L);
        if (SdkLevel.isAtLeastO()) {
            // The notification channel exists only on Android O and later. Its sound and badge are
            // turned off so the ongoing notification stays quiet.
            NotificationChannel notificationChannel = new NotificationChannel("ru.solnorix.vdv.notification", getString(R.string.notification_service_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent activity = PendingIntent.getActivity(getApplicationContext(), 0, intent2, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "ru.solnorix.vdv.notification");
        builder.setContentTitle(getString(R.string.notification_service_running));
        builder.setSmallIcon(R.drawable.icon_notification);
        builder.setContentIntent(activity);
        builder.setCategory("service");
        builder.setBadgeIconType(0);
        Notification notification = builder.build();
        // Notification id 1 makes the service a foreground one. Both teardown paths remove it with
        // stopForeground(true).
        startForeground(1, notification);
        // The static registered flags stop a second start from registering the same receiver
        // twice, and an existing receiver object is reused.
        if (!ReceiverRegistry.callReceiverRegistered) {
            if (ReceiverRegistry.callReceiver == null) {
                ReceiverRegistry.callReceiver = new CallActionReceiver(new WeakReference(this));
            }
            registerReceiver(ReceiverRegistry.callReceiver, ReceiverRegistry.audioCallFilter);
            ReceiverRegistry.callReceiverRegistered = true;
        }
        if (!ReceiverRegistry.stopReceiverRegistered) {
            if (ReceiverRegistry.stopReceiver == null) {
                ReceiverRegistry.stopReceiver = new StopServiceReceiver(new WeakReference(this));
            }
            registerReceiver(ReceiverRegistry.stopReceiver, ReceiverRegistry.stopServiceFilter);
            ReceiverRegistry.stopReceiverRegistered = true;
        }
        // Set before super.onStartCommand, so isRunning is already true by the time the worker
        // thread starts the loop.
        isRunning = true;
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Records a visitor entry for a server, but only when callStateMachine.ready is true.
     */
    public final void notifyVisitor(int i, Session session) {
        Session session2 = session;
        if (this.callStateMachine.ready) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
            Date date = new Date();
            // The label is the server's alias, or the server string plus the 1-based slot number.
            // For example, an empty alias in slot index 1 gives that string followed by 2.
            String string = session2.alias.length() > 0 ? session2.alias : getString(R.string.server) + " " + (this.callStateMachine.findServerIndex(session2) + 1);
            String format = simpleDateFormat.format(date);
            Visitor visitor = new Visitor(string, format, i, getString(R.string.unknown));
            DatabaseHolder databaseHolder = DatabaseHolder.INSTANCE;
            // The insert runs as a coroutine in DatabaseHolder.SCOPE, so this method returns
            // without waiting for the database write.
            BuildersKt.launch(DatabaseHolder.SCOPE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> new InsertVisitorJob(visitor).execute(completion));
        }
    }

    /**
     * Sends an already encoded packet to one server, and does nothing when the session is
     * inactive.
     */
    public final void sendPacketToServer(Session session, PacketCodec packetCodec) {
        if (session.active) {
            try {
                // The address is filled in lazily only when the host passes isValidIp. For a
                // literal IP, InetAddress.getByName parses the text without a DNS lookup.
                if (session.address == null && Validators.isValidIp(session.host)) {
                    session.address = InetAddress.getByName(session.host);
                }
                byte[] data = packetCodec.data;
                DatagramPacket datagramPacket = new DatagramPacket(data, data.length, session.address, session.port);
                ByteBuffer wrap = ByteBuffer.wrap(datagramPacket.getData());
                DatagramChannel datagramChannel = this.channel;
                if (datagramChannel != null) {
                    datagramChannel.send(wrap, datagramPacket.getSocketAddress());
                }
            } catch (IOException e) {
                StringBuilder builder = new StringBuilder("IO exception: ");
                builder.append(e.getMessage());
                builder.append('\n');
                builder.append(Log.getStackTraceString(e));
                Logger.instance.log(this.logTag, builder.toString(), Logger.Importance.HIGH, true);
            }
        }
    }

    /**
     * This sends a login only when the server's host, port, login and password pass their checks.
     */
    public final void sendLoginPacket(Session session) {
        // When any check fails, nothing is sent and retries does not grow, so pollAndSleep keeps
        // selecting this session on every sleep.
        if (Validators.isValidIp(session.host) && Validators.isValidPort(String.valueOf(session.port)) && Validators.isValidLogin(session.login) && Validators.isValidPassword(session.password)) {
            Bundle bundle = new Bundle();
            bundle.putString("LOGIN", session.login);
            bundle.putByteArray("TOKEN", session.salt);
            PacketCodec packetCodec = null;
            try {
                packetCodec = new PacketCodec(PacketCodec.MAGIC_LOGIN, bundle, session.encryptCipher);
            } catch (InvalidParameterException unused) {
            }
            if (packetCodec != null) {
                sendPacketToServer(session, packetCodec);
            }
            // These updates happen once the checks pass, even if the codec rejected the bundle. A
            // failed encode still counts as the one attempt that pollAndSleep allows while retries
            // is below 1.
            session.nonce = PacketCodec.MAGIC_HASH;
            session.closed = true;
            session.retries++;
        }
    }

    /**
     * Sends a prepared packet on the shared channel and does nothing while the channel is null.
     */
    public final void sendDatagram(DatagramPacket datagramPacket) {
        try {
            DatagramChannel datagramChannel = this.channel;
            if (datagramChannel != null) {
                // The whole backing array from getData is sent, not only the packet's offset and
                // length. A packet given length 20 over a 1000-byte array sends all 1000 bytes.
                datagramChannel.send(ByteBuffer.wrap(datagramPacket.getData()), datagramPacket.getSocketAddress());
            }
        } catch (SocketException e) {
            StringBuilder builder = new StringBuilder("Socket exception: ");
            builder.append(e.getMessage());
            builder.append('\n');
            builder.append(Log.getStackTraceString(e));
            Logger.instance.log(this.logTag, builder.toString(), Logger.Importance.HIGH, true);
        } catch (IOException e) {
            StringBuilder builder = new StringBuilder("IO exception: ");
            builder.append(e.getMessage());
            builder.append('\n');
            builder.append(Log.getStackTraceString(e));
            Logger.instance.log(this.logTag, builder.toString(), Logger.Importance.HIGH, true);
        }
    }

    /** Rethrows any throwable, including checked ones, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Static, so other code can see whether a service instance is live. onStartCommand sets it and
     * onDestroy clears it, both on the main thread.
     */
    public static boolean isRunning = false;
}
