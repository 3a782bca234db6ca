package app.audio.queue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;

import app.logger.Logger;
import ru.solnorix.vdv.helper.FsHelper;

/**
 * Plays the received audio: 128-byte chunks of 8 kHz mono 16-bit PCM are written, in arrival order,
 * to a streaming AudioTrack on the voice call stream. While a conversation is recorded, each chunk
 * is also written to the _IN file.
 */
public class AudioQueue {
	public final AudioTrack audioTrack;

	public AudioQueue() {
		int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

		audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
	}

	/**
	 * Blocks only while the track's buffer is full.
	 */
	public void push(byte[] chunk) {
		audioTrack.write(chunk, 0, chunk.length);

		if (FsHelper.outStreamEnabled) {
			try {
				FsHelper.inStream.write(chunk, 0, chunk.length);
			} catch (IOException e) {
				Logger.instance.log("FileSystemHelper", "Function writeToInStream. IO exception: " + e, Logger.Importance.HIGH, false);
			}
		}
	}

	public void release() {
		if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			audioTrack.stop();
		}

		audioTrack.release();
	}
}
