package standin.audiojack;

/**
 * STAND-IN for a magnetic-stripe reader plugged into the phone's audio jack (a device). A swipe
 * of a card goes to the driver listening to the jack, which reports it to the app; a swipe the
 * reader cannot read reports a decode error. Bytes the app sends to the reader are kept.
 */
public class AudioJackReader {
	/** What a driver listening to the jack hears. */
	interface Signal {
		void swiped(byte[] track);

		void badSwipe();
	}

	private static volatile AudioJackReader plugged;

	private volatile Signal signal;
	private final java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();

	/** Plugs a new reader into the audio jack. */
	public static AudioJackReader plugIn() {
		plugged = new AudioJackReader();
		return plugged;
	}

	/** Pulls the reader out of the audio jack. */
	public static void unplug() {
		plugged = null;
	}

	static AudioJackReader plugged() {
		return plugged;
	}

	void listen(Signal signal) {
		this.signal = signal;
	}

	/** A card with this track data is swiped; false when no driver listens. */
	public boolean swipe(byte[] track) {
		Signal s = signal;
		if (s != null) {
			s.swiped(track.clone());
		}
		return s != null;
	}

	/** A card is swiped too fast to be read; false when no driver listens. */
	public boolean swipeBadly() {
		Signal s = signal;
		if (s != null) {
			s.badSwipe();
		}
		return s != null;
	}

	synchronized void receive(byte[] data) {
		received.write(data, 0, data.length);
	}

	/** The bytes the app sent to the reader. */
	public synchronized byte[] getReceived() {
		return received.toByteArray();
	}
}
