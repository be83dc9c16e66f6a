package standin.audiojack;

import android.content.Context;

import com.lormeza.driver.LormeZaController;
import com.lormeza.driver.LormeZaController.DriverListener;
import com.lormeza.driver.LormeZaController.DriverStatus;
import com.newland.c.d;

/**
 * STAND-IN for the audio-jack swiper driver that {@code com.newland.c.d.a(context, listener)}
 * gives (outside code: it records and decodes the jack's signal; not in the source). It reports
 * the {@link AudioJackReader} in the jack to the listener. Its methods, as LormeZaController
 * forwards them and in the order of the twin SwipeDecoder: a() releases, b() is the state, c()
 * starts (open, then ready), d() stops (close), e() tells whether it is ready, a(int) keeps the
 * timeout (this stand-in never times out), a(byte[]) sends bytes to the reader.
 */
public class JackDriver extends d implements AudioJackReader.Signal {
	private final DriverListener listener;
	private volatile DriverStatus status = DriverStatus.STATUS_IDLE;
	private volatile AudioJackReader reader;
	private volatile int timeout;

	public JackDriver(Context context, DriverListener listener) {
		this.listener = listener;
	}

	private void state(DriverStatus s) {
		status = s;
		listener.onStateChanged(s.getState());
	}

	@Override
	public void a() {
		d();
	}

	@Override
	public DriverStatus b() {
		return status;
	}

	@Override
	public void c() {
		if (status != DriverStatus.STATUS_IDLE) {
			return;
		}
		state(DriverStatus.STATUS_WAIT_DEVICE);
		AudioJackReader r = AudioJackReader.plugged();
		if (r == null) {
			listener.onFailure(-1, "no reader in the audio jack");
			return;
		}
		state(DriverStatus.STATUS_DETECTING);
		reader = r;
		r.listen(this);
		listener.onOpen();
		state(DriverStatus.STATUS_READY);
	}

	@Override
	public void d() {
		if (status == DriverStatus.STATUS_IDLE) {
			return;
		}
		AudioJackReader r = reader;
		reader = null;
		if (r != null) {
			r.listen(null);
			listener.onClose();
		}
		state(DriverStatus.STATUS_IDLE);
	}

	@Override
	public boolean e() {
		return status == DriverStatus.STATUS_READY;
	}

	@Override
	public void a(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public boolean a(byte[] cmd) {
		AudioJackReader r = reader;
		if (r == null) {
			return false;
		}
		r.receive(cmd);
		return true;
	}

	@Override
	public void swiped(byte[] track) {
		listener.onSwipeStart();
		listener.onSwipeEnd();
		listener.onDataReceived(track, track.length);
	}

	@Override
	public void badSwipe() {
		listener.onSwipeStart();
		listener.onSwipeEnd();
		listener.onDecodeError(LormeZaController.DecodeError.DECODE_SWIPE_FAIL);
	}
}
