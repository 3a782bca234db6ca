/*
 * Captures 8 kHz mono 16-bit audio on its own thread, can reshape it with the custom gain control,
 * and sends it through the foreground service as encoded UDP datagrams. run claims audio focus and
 * sets the mode, then builds the recorder through createRecorder, which also attaches any platform
 * effects the settings enable. While the call stays in handset mode, each pass reads a buffer,
 * processes it, splits it into 128-byte packets and sends each one with a shared byte counter. On
 * any pass where the recorder is missing it is rebuilt. On exit the recorder and effects are
 * released and the earlier audio mode is restored.
 */
package app.audio.queue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;
import android.os.Process;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.security.InvalidParameterException;
import java.util.Arrays;

import app.audiocall.state.CallState;
import app.audiocall.state.PacketCodec;
import app.audiocall.state.Session;
import app.logger.Logger;
import app.logger.SettingsStore;

import ru.solnorix.vdv.helper.FsHelper;
import ru.solnorix.vdv.udp.UdpForegroundService;
import util.TimeUtils;

public class AudioCaptureThread extends Thread {
	/**
	 * Volatile, so a false written by another thread ends the loop at its next check; the thread
	 * also clears it itself once the service or session is gone.
	 */
	public volatile boolean running;
	/**
	 * Weak, so this thread does not keep the service alive; each pass fetches it again and stops
	 * once it has been collected.
	 */
	public final WeakReference<UdpForegroundService> service;
	public final Session session;

	public final int minBufferSize;
	public final int bufferSize;
	public Bundle outBundle;
	/**
	 * Sequence number for each packet; as a byte it wraps from 127 to -128, and it keeps counting
	 * across all passes.
	 */
	public byte packetCounter = (byte) 0;

	public AutomaticGainControl agc;
	public NoiseSuppressor noiseSuppressor;
	public AcousticEchoCanceler echoCanceler;

	public AgcProcessor agcProcessor;

	public final byte[] key;

	/**
	 * Kept in a field so that the same listener object can be passed to abandonAudioFocus at
	 * shutdown.
	 */
	public AudioManager.OnAudioFocusChangeListener focusListener;

	public AudioCaptureThread(WeakReference<UdpForegroundService> udpService, Session sessionToUse) {
		service = udpService;
		session = sessionToUse;

		minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Every read, buffer and processed array uses this platform minimum for the format, in
		// bytes, two per sample.
		bufferSize = minBufferSize;

		key = PacketCodec.MAGIC_AUDIO;

		setName("AudioThread");
	}

	/**
	 * Loads settings on every call, so a retry picks up a changed source or effect flag. Effects
	 * are bound to the new recorder's audio session id. If the constructor or an effect call
	 * throws, the exception reaches the caller, which releases the recorder. An effect that is
	 * turned off in settings or unavailable on the device leaves its field unchanged.
	 */
	public AudioRecord createRecorder() {
		SettingsStore.AgcSettings settings = SettingsStore.loadAgcSettings();

		int audioSource = settings.source;

		Logger.instance.log("AudioThread", TimeUtils.concat("Using audio source:", audioSource), Logger.Importance.MEDIUM, true);

		AudioRecord recorder = new AudioRecord(audioSource, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

		if (settings.useBuiltInAgc) {
			if (AutomaticGainControl.isAvailable()) {
				// A retry replaces the effects of the recorder it dropped, so the old ones are released.
				if (agc != null) agc.release();
				agc = AutomaticGainControl.create(recorder.getAudioSessionId());

				agc.setEnabled(true);

				Logger.instance.log("AudioThread", "Automatic gain control enabled", Logger.Importance.MEDIUM, true);
			} else {
				Logger.instance.log("AudioThread", "Automatic gain control is not available", Logger.Importance.MEDIUM, true);
			}
		} else {
			Logger.instance.log("AudioThread", "Won't use built-in AGC due to settings", Logger.Importance.MEDIUM, true);
		}

		if (settings.useBuiltInEchoCancelling) {
			if (AcousticEchoCanceler.isAvailable()) {
				if (echoCanceler != null) echoCanceler.release();
				echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());

				echoCanceler.setEnabled(true);

				Logger.instance.log("AudioThread", "Acoustic echo canceler enabled", Logger.Importance.MEDIUM, true);
			} else {
				Logger.instance.log("AudioThread", "Acoustic echo canceler is not available", Logger.Importance.MEDIUM, true);
			}
		} else {
			Logger.instance.log("AudioThread", "Won't use built-in echo canceler due to settings", Logger.Importance.MEDIUM, true);
		}

		Logger logger;
		Logger.Importance importance;
		String message;

		if (settings.useBuiltInNoiseCancelling) {
			if (NoiseSuppressor.isAvailable()) {
				if (noiseSuppressor != null) noiseSuppressor.release();
				noiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());

				noiseSuppressor.setEnabled(true);
				Logger.instance.log("AudioThread", "Noise suppressor enabled", Logger.Importance.MEDIUM, true);
			} else {
				logger = Logger.instance;
				importance = Logger.Importance.MEDIUM;
				message = "Noise suppressor is not available";

				logger.log("AudioThread", message, importance, true);
			}
		} else {
			logger = Logger.instance;
			importance = Logger.Importance.MEDIUM;
			message = "Won't use built-in noise suppressor due to settings";

			logger.log("AudioThread", message, importance, true);
		}

		return recorder;
	}

	@Override
	public void run() {
		Logger.instance.debugOnly("AudioThread", "Audio thread started", Logger.Importance.DEFAULT, true);

		// The thread takes the platform's urgent-audio priority before any other setup.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		byte[] buffer;

		outBundle = new Bundle();

		running = true;
		UdpForegroundService udpService = service.get();

		// Without the service there is no call state and no audio manager, so the thread ends
		// before touching audio.
		if (udpService == null) {
			return;
		}

		// Captured once, and the loop condition reads handsetMode from this object on every pass.
		// The flags in each packet instead come from the service as fetched on that pass.
		final CallState callState = udpService.callStateMachine;

		final SettingsStore.AgcSettings settings = SettingsStore.loadAgcSettings();

		// The custom gain control exists only when enabled; a null agcProcessor later means each
		// buffer is sent exactly as read.
		if (settings.useAgc) {
			agcProcessor = new AgcProcessor(
					settings.peakReduce,
					settings.noiseThreshold,
					settings.avgInTime,
					settings.avgOutTime,
					settings.timeGain,
					settings.timeReduce,
					settings.timeNoise,
					settings.gainMax,
					settings.gainMin,
					settings.idealAvg
			);
		}

		Logger.instance.log("AudioThread", agcProcessor == null ? "Will not use custom AGC" : "Will use custom AGC", Logger.Importance.MEDIUM, true);

		buffer = new byte[bufferSize];

		AudioRecord recorder = null;

		AudioManager audioManager = (AudioManager) udpService.getSystemService(Context.AUDIO_SERVICE);
		// The mode to restore at the end; it stays 0 only when there is no audio manager, and in
		// that case it is never applied.
		int savedAudioMode = 0;

		if (audioManager != null) {
			savedAudioMode = audioManager.getMode();

			int setMode = settings.mode;

			Logger.instance.log("AudioThread", TimeUtils.concat("Using mode ", setMode), Logger.Importance.MEDIUM, true);

			focusListener = (int focusChange) -> {};

			int focusResult = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

			// The grant result is only logged; capture goes on whether or not focus was granted.
			Logger.instance.debugOnly("AudioThread", focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Focus granted" : "Focus failed", Logger.Importance.MEDIUM, false);

			audioManager.setMode(setMode);
		}

		try {
			// If creation fails, recorder stays null and the loop retries it on every pass.
			// A recorder that was made but did not start is released to null as well.
			recorder = createRecorder();
			recorder.startRecording();
		} catch (Exception ex) {
			Logger.instance.log("AudioThread", ex.toString(), Logger.Importance.HIGH, true);
			if (recorder != null) recorder.release();
			recorder = null;
		}

		// Each pass either retries a missing recorder or, if the recorder is initialized and
		// recording, does one blocking read into the shared buffer.
		while (callState.handsetMode && running) {
			if (recorder == null) {
				try {
					recorder = createRecorder();
					recorder.startRecording();
				} catch (Exception ex) {
					Logger.instance.log("AudioThread", ex.toString(), Logger.Importance.HIGH, false);
					if (recorder != null) recorder.release();
					recorder = null;
				}
			} else if (recorder.getState() == AudioRecord.STATE_INITIALIZED && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				recorder.read(buffer, 0, bufferSize);
			}

			UdpForegroundService udpServiceInLoop = service.get();

			if (udpServiceInLoop != null) {
				final CallState callStateSaved = udpServiceInLoop.callStateMachine;
				byte[] audioData = buffer;

				if (agcProcessor != null) {
					// Prepare array for audio data
					audioData = new byte[bufferSize];

					// Perform DSP algorithm
					for (int i = 0; i < bufferSize; i += 2) {
						// Two bytes in little-endian order form one 16-bit sample
						short sample = (short) (buffer[i + 1] << 8);
						// Masking the low byte stops its sign extension, so the high byte alone
						// sets the sign. Bytes 0x34, 0x12 give 0x1234 = 4660, and bytes 0x34, 0xFF
						// give -204.
						sample |= buffer[i] & 0xFF;

						// Square data
						int sampleInt = sample * sample;

						// Replace the oldest value of the peak window and update its average

						int peakWindowValue = agcProcessor.peakWindow[(agcProcessor.peakWindowIndex + 1) % agcProcessor.peakWindow.length];

						agcProcessor.peakWindow[agcProcessor.peakWindowIndex] = sampleInt;

						// The mean changes by each value's share as it enters or leaves, so the
						// window is never summed again; it starts at 0, matching the zero-filled
						// array.
						agcProcessor.avgPower -= peakWindowValue / (double) agcProcessor.peakWindow.length;
						agcProcessor.avgPower += sampleInt / (double) agcProcessor.peakWindow.length;

						// Reducing before and after the increment keeps the index in 0 to
						// length-1; with length 800 it goes from 799 back to 0.
						agcProcessor.peakWindowIndex %= agcProcessor.peakWindow.length;
						agcProcessor.peakWindowIndex++;
						agcProcessor.peakWindowIndex %= agcProcessor.peakWindow.length;

						// The held peak loses peakReduce of itself each sample, truncated to int
						// by the compound assignment, and jumps up to any larger square. With
						// peakReduce 0.001, a peak of 1,000,000 drops by 1,000 per sample.
						agcProcessor.peakHold -= agcProcessor.peakReduce * agcProcessor.peakHold;
						if (sampleInt > agcProcessor.peakHold) {
							agcProcessor.peakHold = sampleInt;
						}

						// A peak below the noise threshold plus a fixed offset of 1,000,000 counts as noise
						if (agcProcessor.peakHold <= agcProcessor.avgPower * agcProcessor.noiseThreshold + 1000000) {
							// Example: with avgPower 2,000,000 and threshold 2 the limit is
							// 5,000,000, so a held peak of 4,000,000 counts as noise. Entering
							// noise restarts the ramp from the present gain.
							if (agcProcessor.gainDirection != AgcProcessor.GainDirection.VECTOR_ZERO) {
								agcProcessor.rampSteps = 0;
								agcProcessor.gainDirection = AgcProcessor.GainDirection.VECTOR_ZERO;
								agcProcessor.rampStartGain = agcProcessor.currentGain;
							}

							// In noise the gain only decays toward gainMin, and only while the
							// output average is above the ideal; otherwise it holds. The rate is
							// noiseTime scaled by the ramp's start gain.
							if (agcProcessor.avgGain > agcProcessor.idealAverageSq) {
								agcProcessor.rampSteps++;
								agcProcessor.currentGain = agcProcessor.gainMin + (agcProcessor.rampStartGain - agcProcessor.gainMin) * Math.exp(-agcProcessor.rampSteps / (double) agcProcessor.noiseTime * agcProcessor.rampStartGain);
							}
						} else {
							// Outside noise, the gain rises toward gainMax while the output
							// average is below the ideal and falls toward gainMin while it is
							// above; exactly at the ideal it holds.
							if (agcProcessor.avgGain < agcProcessor.idealAverageSq) {
								if (agcProcessor.gainDirection != AgcProcessor.GainDirection.VECTOR_UP) {
									agcProcessor.rampSteps = 0;
									agcProcessor.gainDirection = AgcProcessor.GainDirection.VECTOR_UP;
									agcProcessor.rampStartGain = agcProcessor.currentGain;
								}

								agcProcessor.rampSteps++;
								// The gain closes 1 - e^(-n/gainTime) of the gap to gainMax.
								// Starting from 1 with gainMax 5 and gainTime 800, after 800
								// samples the gain is 1 + 4 × 0.632 ≈ 3.53.
								agcProcessor.currentGain = agcProcessor.rampStartGain + (agcProcessor.gainMax - agcProcessor.rampStartGain) * (1 - Math.exp(-agcProcessor.rampSteps / (double) agcProcessor.gainTime));
							}
							if (agcProcessor.avgGain > agcProcessor.idealAverageSq) {
								if (agcProcessor.gainDirection != AgcProcessor.GainDirection.VECTOR_DOWN) {
									agcProcessor.rampSteps = 0;
									agcProcessor.gainDirection = AgcProcessor.GainDirection.VECTOR_DOWN;
									agcProcessor.rampStartGain = agcProcessor.currentGain;
								}

								agcProcessor.rampSteps++;
								// The exponent is multiplied by the start gain, so a higher start
								// falls faster. With start 2, gainMin 0.5 and reduceTime 400,
								// after 200 samples e^(-1) leaves 0.5 + 1.5 × 0.368 ≈ 1.05.
								agcProcessor.currentGain = agcProcessor.gainMin + (agcProcessor.rampStartGain - agcProcessor.gainMin) * Math.exp(-agcProcessor.rampSteps / (double) agcProcessor.reduceTime * agcProcessor.rampStartGain);
							}
						}

						// Bounds are gainMax and half of gainMin. The clip correction below runs
						// after them, so its result is bounded only on the next sample.
						if (agcProcessor.currentGain > agcProcessor.gainMax) {
							agcProcessor.currentGain = agcProcessor.gainMax;
						}

						if (agcProcessor.currentGain < agcProcessor.gainMin / 2f) {
							agcProcessor.currentGain = agcProcessor.gainMin / 2f;
						}

						double sampleWithGain = sample;
						sampleWithGain *= agcProcessor.currentGain;

						// Lower the gain when the amplified sample would clip
						if (sampleWithGain > Short.MAX_VALUE) {
							// The lowered gain is stored, so later samples stay lower until the
							// ramp moves it again. Sample 20000 at gain 2 gives 40000; the gain
							// becomes 32767 / 45000 × 2 ≈ 1.456 and the output about 29126.
							sampleWithGain = sample * (agcProcessor.currentGain = Short.MAX_VALUE / (sampleWithGain + 5000) * agcProcessor.currentGain);
						}
						if (sampleWithGain < Short.MIN_VALUE) {
							// The negative case mirrors it: -20000 at gain 2 also gives about
							// 1.456 and an output near -29127. After either correction the value
							// is in range, so at most one branch changes it.
							sampleWithGain = sample * (agcProcessor.currentGain = Short.MIN_VALUE / (sampleWithGain - 5000) * agcProcessor.currentGain);
						}

						// Truncates toward zero; the value already lies in the 16-bit range.
						int gainedSample = (int) sampleWithGain;

						// The gain window holds squared output, so avgGain is compared with
						// idealAverageSq on the next sample and closes the feedback loop.
						sampleInt = gainedSample * gainedSample;

						// Replace the oldest value of the gain window and update its average

						int gainWindowValue = agcProcessor.gainWindow[(agcProcessor.gainWindowIndex + 1) % agcProcessor.gainWindow.length];

						agcProcessor.gainWindow[agcProcessor.gainWindowIndex] = sampleInt;

						agcProcessor.avgGain -= gainWindowValue / (double) agcProcessor.gainWindow.length;
						agcProcessor.avgGain += sampleInt / (double) agcProcessor.gainWindow.length;

						agcProcessor.gainWindowIndex %= agcProcessor.gainWindow.length;
						agcProcessor.gainWindowIndex++;
						agcProcessor.gainWindowIndex %= agcProcessor.gainWindow.length;

						short outSample = (short) gainedSample;

						// Written back little-endian, the same byte order the samples were read
						// in.
						audioData[i] = (byte) (outSample & 0xff);
						audioData[i + 1] = (byte) ((outSample >> 8) & 0xff);
					}
				}

				// Split the data into zero-padded packets of 128 bytes
				int packetAmount = 1;
				// Counts ceil(length / 128) packets, at least one. 640 bytes give 5; 700 give 6,
				// with 60 data bytes and 68 zeros in the last.
				for (int remaining = audioData.length; remaining > 128; remaining -= 128) {
					packetAmount++;
				}
				byte[][] dataArrays = new byte[packetAmount][128];

				for (int i = 0; i < packetAmount; i++) {
					byte[] dataArray = new byte[128];

					int offset = i * 128;

					Arrays.fill(dataArray, (byte) 0);

					// Copying stops at the end of the data, so the rest of the final packet stays
					// zero.
					for (int j = 0; j < 128; j++) {
						if ((j + offset) < audioData.length) {
							dataArray[j] = audioData[j + offset];
						} else {
							break;
						}
					}

					dataArrays[i] = dataArray;
				}

				try {
					for (byte[] arr : dataArrays) {
						outBundle = new Bundle();

						// A null session ends the thread: the rest of this pass's packets are
						// dropped and the loop condition fails next time.
						if (session == null) {
							running = false;

							break;
						}

						outBundle.putByteArray("SESSION_TOKEN", session.sessionKey);
						// Flags come from the call state fetched on this pass, so each packet
						// carries the latest door, dialog and handset values.
						outBundle.putBoolean("DOOR_OPENED", callStateSaved.doorOpened);
						outBundle.putBoolean("DIALOG", callStateSaved.audioActive);
						outBundle.putBoolean("HANDSET", callStateSaved.handsetMode);
						// Post-increment, so the first packet carries 0; the counter moves on even
						// if encoding then throws.
						outBundle.putByte("NUMBER", packetCounter++);
						outBundle.putByteArray("AUDIO_DATA", arr);
						outBundle.putByte("BPSX", (byte) 1);

						PacketCodec encryptedBundle;

						try {
							// Encodes the bundle with the session cipher for the session address
							// and port; an InvalidParameterException drops only this packet.
							encryptedBundle = new PacketCodec(key, outBundle, session.encryptCipher);

							DatagramPacket message = new DatagramPacket(encryptedBundle.data, encryptedBundle.data.length, session.address, session.port);

							if (FsHelper.outStreamEnabled) {
								// When enabled, the plain 128-byte chunk is also written out, not
								// the encoded datagram.
								FsHelper.writeToOutStream(arr);
							}

							udpServiceInLoop.sendDatagram(message);
						} catch (InvalidParameterException ignored) {}

						try {
							// Keeps packets at least 2 ms apart; an interrupt is swallowed and
							// does not stop the thread.
							Thread.sleep(2);
						} catch (InterruptedException ignored) {}
					}
				} catch (Exception ex) {
					// Any other failure drops the rest of this pass's packets. Only the stack
					// frames are logged, not the message, and the loop goes on.
					StringBuilder stacktraceBuilder = new StringBuilder();

					for (StackTraceElement e : ex.getStackTrace()) {
						stacktraceBuilder.append(e.toString()).append("\t\t\n");
					}

					Logger.instance.log("AudioThread", stacktraceBuilder.toString(), Logger.Importance.HIGH, true);
				}
			} else {
				// The service has been collected, so there is nowhere to send and the loop ends.
				running = false;
			}
		}

		if (audioManager != null) {
			// Teardown runs in this order: focus, recorder, effects, then the saved audio mode.
			audioManager.abandonAudioFocus(focusListener);
			focusListener = null;
		}

		if (recorder != null &&
				recorder.getState() == AudioRecord.STATE_INITIALIZED &&
				recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

			// Stopped only while actually recording, because stop throws on an uninitialized
			// recorder.
			recorder.stop();
		}

		// One that never started, or that the system stopped, is released all the same.
		if (recorder != null) {
			recorder.release();
		}

		if (noiseSuppressor != null) {
			noiseSuppressor.release();
			noiseSuppressor = null;
		}

		if (echoCanceler != null) {
			echoCanceler.release();
			echoCanceler = null;
		}

		if (agc != null) {
			agc.release();
			agc = null;
		}

		if (audioManager != null) {
			// Restores the mode read before setup, undoing the settings.mode change.
			audioManager.setMode(savedAudioMode);
		}

		Logger.instance.debugOnly("AudioThread", "Audio thread stopped", Logger.Importance.DEFAULT, true);
	}
}
