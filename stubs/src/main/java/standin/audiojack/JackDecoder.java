package standin.audiojack;

import android.content.Context;

import com.elvodex.reader.SwipeDecoder.DecodeError;
import com.elvodex.reader.SwipeDecoder.DecodeListener;
import com.elvodex.reader.SwipeDecoder.DecoderState;
import com.newland.decoder.AbstractDecoder;

/**
 * STAND-IN for the audio-jack swipe decoder that {@code AbstractDecoder.create(context, listener)}
 * gives (outside code: it records and decodes the jack's signal; not in the source). It reports
 * the {@link AudioJackReader} in the jack to the listener: start waits for the reader, then
 * records; a swipe is decoded to its track bytes or to an error; stop goes back to idle. While
 * disabled it ignores swipes. The parameter is kept (this stand-in has no use for it).
 */
public class JackDecoder extends AbstractDecoder implements AudioJackReader.Signal {
	private final DecodeListener listener;
	private volatile DecoderState state = DecoderState.STATE_IDLE;
	private volatile AudioJackReader reader;
	private volatile boolean enabled = true;
	private volatile int parameter;

	public JackDecoder(Context context, DecodeListener listener) {
		this.listener = listener;
	}

	private void state(DecoderState s) {
		state = s;
		listener.onStateChanged(s.getState());
	}

	@Override
	public void release() {
		stop();
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isRunning() {
		return state != DecoderState.STATE_IDLE;
	}

	@Override
	public DecoderState getState() {
		return state;
	}

	@Override
	public void start() {
		if (state != DecoderState.STATE_IDLE) {
			return;
		}
		listener.onWaiting();
		state(DecoderState.STATE_WAITING_FOR_DEVICE);
		AudioJackReader r = AudioJackReader.plugged();
		if (r == null) {
			listener.onFailure(-1, "no reader in the audio jack");
			return;
		}
		reader = r;
		r.listen(this);
		listener.onReady();
		listener.onRecording();
		state(DecoderState.STATE_RECORDING);
	}

	@Override
	public void stop() {
		if (state == DecoderState.STATE_IDLE) {
			return;
		}
		AudioJackReader r = reader;
		reader = null;
		if (r != null) {
			r.listen(null);
		}
		state(DecoderState.STATE_IDLE);
	}

	@Override
	public boolean isReady() {
		return state == DecoderState.STATE_RECORDING;
	}

	@Override
	public void setParameter(int value) {
		parameter = value;
	}

	@Override
	public boolean send(byte[] data) {
		AudioJackReader r = reader;
		if (r == null) {
			return false;
		}
		r.receive(data);
		return true;
	}

	@Override
	public void swiped(byte[] track) {
		if (!enabled) {
			return;
		}
		decoding();
		listener.onData(track, track.length);
		finished();
	}

	@Override
	public void badSwipe() {
		if (!enabled) {
			return;
		}
		decoding();
		listener.onError(DecodeError.DECODE_SWIPE_FAIL);
		finished();
	}

	private void decoding() {
		listener.onDecoding();
		state(DecoderState.STATE_DECODING);
	}

	private void finished() {
		listener.onFinish();
		state(DecoderState.STATE_RECORDING);
	}
}
