package app.audio.queue;

import android.content.Context;
import android.media.MediaPlayer;

import ru.solnorix.vdv.R;

/**
 * A looping player at zero volume. While it plays, the system treats the service as playing audio,
 * which keeps the process from being frozen between polls.
 */
public final class MutedPlayer {
	public static MediaPlayer player;

	private MutedPlayer() {}

	public static void start(Context context) {
		release();

		// create returns null when the resource cannot be prepared.
		player = MediaPlayer.create(context, R.raw.beep);

		if (player != null) {
			player.setVolume(0f, 0f);
			player.setLooping(true);
			player.start();
		}
	}

	/**
	 * Restarts a paused player. Does nothing when the player was never started or is released.
	 */
	public static void resume() {
		if (player != null && !player.isPlaying()) {
			player.start();
		}
	}

	public static void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
