/*
 * Process-wide call timers, all run on a shared Handler held in static fields. A connection
 * checker reposts itself every 61 s; it reconnects sessions older than 60 s and removes the
 * keep-alive when no session is ready. The keep-alive reposts every 20 s and sets a pending result
 * on the call state. A countdown stops ringing and cancels the connection when it expires. Posting
 * and removal do nothing while the handler or task is null, so these must be assigned before
 * scheduling takes effect.
 */
package app.audiocall.state;

import android.media.Ringtone;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;

import app.logger.Logger;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

import java.lang.ref.WeakReference;

import ru.solnorix.vdv.udp.UdpForegroundService;
import udp.service.messenger.ServiceMessenger;
import util.TimeUtils;

public final class CallTimers {
	public static Handler mainHandler;

	public static ServiceKeepAlive keepAliveTask;
	public static ConnectionChecker connectionCheckTask;

	public static RingtonePlayer ringtonePlayer;

	/**
	 * True from startConnectionCheck until stopConnectionCheck, even if nothing was posted because
	 * the handler or task was null; stop removes callbacks only while it is true.
	 */
	public static boolean connectionCheckScheduled;

	public static final void stopKeepAlive() {
		if (keepAliveTask != null && mainHandler != null) {
			mainHandler.removeCallbacks(keepAliveTask);
		}
	}

	public static final void startConnectionCheck() {
		// Removing first keeps repeated starts from stacking more than one pending check.
		stopConnectionCheck();

		if (connectionCheckTask != null && mainHandler != null) {
			// The first check runs 61 s after the start, one second past the 60 s session age
			// limit.
			mainHandler.postDelayed(connectionCheckTask, 61000);
		}

		connectionCheckScheduled = true;
	}

	public static final void stopConnectionCheck() {
		if (connectionCheckScheduled && connectionCheckTask != null && mainHandler != null) {
			mainHandler.removeCallbacks(connectionCheckTask);
		}

		connectionCheckScheduled = false;
	}

	public static final void stopRingtone() {
		if (ringtonePlayer != null) {
			ringtonePlayer.stopRinging();
		}
	}

	public static final void stopAll() {
		// The static fields are not cleared, so a later start reuses the same tasks and handler.
		stopRingtone();
		stopConnectionCheck();
		stopKeepAlive();
	}

	public static final class ConnectionChecker implements Runnable {
		public final String tag;
		public final WeakReference<UdpForegroundService> service;

		public ConnectionChecker(WeakReference<UdpForegroundService> service) {
			tag = "ConnectionChecker";
			this.service = service;
		}

		@Override
		public void run() {
			final UdpForegroundService udpService = service.get();
			final CallState callState = udpService == null ? null : udpService.callStateMachine;

			if (callState == null) {
				return;
			}

			final long time = TimeUtils.elapsedRealTime();

			for (Session server : callState.servers) {
				// Age is measured in elapsed real time, so an active session counts as lost once
				// it started more than 60,000 ms ago.
				if (server != null && server.active && time - server.startTime > 60000) {
					// Log the lost connection in a coroutine, then reconnect
					BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, new LostConnectionLogger(server, null));

					// The log runs concurrently on the IO dispatcher, so it may be written after
					// beginConnect has already started.
					server.beginConnect();
				}
			}

			boolean readySessionExists = false;

			for (Session server : callState.servers) {
				if (server != null && server.ready) {
					readySessionExists = true;
					break;
				}
			}

			if (!readySessionExists) {
				// The keep-alive is only removed here; nothing in this class posts it again.
				stopKeepAlive();
			}

			if (mainHandler != null) {
				// Reposting happens only after a full pass; when the service or call state is
				// gone, the method returns first and the chain ends.
				mainHandler.postDelayed(this, 61000);
			}
		}

		@DebugMetadata(c = "ru.solnorix.vdv.udp.helper.Timers$ConnectionChecker$run$1", f = "Timers.kt", l = {}, m = "invokeSuspend")
		final class LostConnectionLogger extends SuspendLambda implements Function2<Object, Object, Object> {
			private final Session session;

			LostConnectionLogger(Session session, Continuation<?> completion) {
				super(2, (Continuation) completion);
				this.session = session;
			}

			@Override
			public final Continuation<Unit> create(Object obj, Continuation<?> completion) {
				return (Continuation<Unit>) (Continuation) new LostConnectionLogger(session, completion);
			}

			@Override
			public Object invoke(Object scope, Object completion) {
				// Runs the body directly on a fresh instance bound to the given continuation.
				return new LostConnectionLogger(session, (Continuation) completion).invokeSuspend(Unit.INSTANCE);
			}

			@Override
			public final Object invokeSuspend(Object obj) {
				CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
				// Rethrows if the coroutine resumed with a failure; the body never suspends, so it
				// completes on the first call.
				ResultKt.throwOnFailure(obj);

				Logger logger = Logger.instance;

				StringBuilder builder = TimeUtils.builder("Lost connection with server: ");
				builder.append(session.sessionKeyHex());
				builder.append(" - ");
				builder.append(session.host);
				builder.append(':');
				builder.append(session.port);

				logger.log(tag, builder.toString(), Logger.Importance.HIGH, true);

				return Unit.INSTANCE;
			}
		}
	}

	public static final class ServiceKeepAlive implements Runnable {
		public final WeakReference<UdpForegroundService> service;

		public ServiceKeepAlive(WeakReference<UdpForegroundService> service) {
			this.service = service;
		}

		@Override
		public void run() {
			final UdpForegroundService udpService = service.get();
			final CallState callState = udpService == null ? null : udpService.callStateMachine;

			if (callState != null) {
				// The chain keeps reposting every 20 s even while the service or call state is
				// null.
				callState.pendingResult = 4;
			}

			if (mainHandler != null) {
				mainHandler.postDelayed(this, 20000);
			}
		}
	}

	public static final class RingtonePlayer extends CountDownTimer {
		public final String logTag = "RingtonePlayer";
		public final WeakReference<UdpForegroundService> service;

		public Ringtone ringtone;
		public Vibrator vibrator;
		public boolean ringing;

		public RingtonePlayer(WeakReference<UdpForegroundService> service, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

			this.service = service;
		}

		@Override
		public void onTick(long millisUntilFinished) {}

		@Override
		public void onFinish() {
			// Expiry means the ring time ran out without a cancel; the call is then cancelled
			// through the service messenger if both still exist.
			stopRinging();

			Logger.log$default(Logger.instance, logTag, "RingtonePlayer finished. Dismissing the call", null, true, 4);

			UdpForegroundService udpService = service.get();

			if (udpService != null) {
				ServiceMessenger serviceMessenger = udpService.serviceMessenger;

				if (serviceMessenger != null) {
					serviceMessenger.cancelConnection();
				}
			}
		}

		public final void stopRinging() {
			Logger.debugOnly$default(Logger.instance, logTag, "Stopping ringtone", null, false, 12);

			try {
				// Ringtone errors are swallowed so the timer and vibrator are still stopped.
				if (ringtone != null && ringtone.isPlaying() == true) {
					ringtone.stop();
				}

				ringtone = null;
			} catch (Exception ignored) {}

			// Cancelling the countdown stops onFinish from firing after an early stop, so ending
			// the ring does not also dismiss the call.
			cancel();

			if (vibrator != null) {
				vibrator.cancel();
			}

			vibrator = null;
			ringing = false;
		}
	}

}
