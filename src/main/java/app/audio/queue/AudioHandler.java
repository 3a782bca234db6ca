package app.audio.queue;

/**
 * Holds the audio of the current call: the thread that captures and sends the microphone, and the
 * queue that plays what the server sends.
 */
public final class AudioHandler {
	public static AudioCaptureThread audioThread;
	public static AudioQueue audioQueue;

	private AudioHandler() {}

	/**
	 * The thread ends its loop after the buffer it is sending and then releases the recorder.
	 */
	public static void stopAudioThread() {
		if (audioThread != null) {
			audioThread.running = false;
			audioThread = null;
		}
	}

	public static void stopAudioQueue() {
		if (audioQueue != null) {
			audioQueue.release();
			audioQueue = null;
		}
	}
}
