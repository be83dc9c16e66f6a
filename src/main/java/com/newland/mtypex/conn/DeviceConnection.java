package com.newland.mtypex.conn;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.CommandInvoker;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.packet.AbstractResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A live link to the device. Packets travel in frames: STX (0x02), the packet length in two bytes
 * (most significant first), the packet, ETX (0x03), and the XOR of the bytes from the length to
 * ETX. One thread reads the answers and hands each to the command waiting under its code; one
 * thread writes, so every write comes from the same long-lived thread. A command is stopped on the
 * device by a cancel packet: code FF 00 followed by the command's code.
 */
public abstract class DeviceConnection implements CommandChannel {
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	/** How long a command without its own timeout waits for the answer. */
	public static final long DEFAULT_TIMEOUT_MS = 30000;
	/**
	 * A cancel packet is this prefix followed by the command's code.
	 */
	static final byte[] CANCEL_CODE = { (byte) 0xFF, 0x00 };
	/**
	 * The writer compares by identity, so only this array stops it. A real frame is at least 5
	 * bytes and is never this array.
	 */
	private static final byte[] CLOSE = new byte[0];
	private static final DeviceLogger logger = DeviceLoggerFactory.getLogger(DeviceConnection.class);

	private volatile DeviceEventListener<ConnectionCloseEvent> closeListener;
	/**
	 * There is one waiting command per code key; sending another with the same code cancels the
	 * first.
	 */
	private final Map<String, Pending> pending = new ConcurrentHashMap<String, Pending>();
	private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
	/**
	 * There is one thread, so callbacks run one at a time, in the order their answers were handed
	 * over.
	 */
	private final ExecutorService events = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "device-events");
			t.setDaemon(true);
			return t;
		}
	});
	private volatile boolean closed;

	/**
	 * Who hears that the link closed, once the driver has the device on it: a link that closes
	 * before (a failed handshake) tells nobody.
	 */
	public void setCloseListener(DeviceEventListener<ConnectionCloseEvent> closeListener) {
		this.closeListener = closeListener;
	}

	/** Starts the reader and writer threads on the link's streams. */
	public void start(final InputStream in, final OutputStream out) {
		Thread reader = new Thread("device-reader") {
			@Override
			public void run() {
				readLoop(in);
			}
		};
		Thread writer = new Thread("device-writer") {
			@Override
			public void run() {
				writeLoop(out);
			}
		};
		// Daemon threads, so an open link does not keep the process alive.
		reader.setDaemon(true);
		writer.setDaemon(true);
		reader.start();
		writer.start();
	}

	/** Closes the physical link. */
	protected abstract void closeLink() throws IOException;

	public boolean isClosed() {
		return closed;
	}

	@Override
	public <R extends AbstractResponse> R execute(AbstractCommand<R> cmd, long timeoutMs) {
		Pending p = send(cmd, null);
		AbstractResponse r = p.await(timeoutMs);
		if (r == null) {
			// Removing with p drops only this command's entry, never a newer command that took the
			// same key meanwhile.
			pending.remove(cmd.getCodeKey(), p);
		}
		// A cancel or a timeout gives null. Error answers are returned as they are, and the caller
		// checks them.
		if (r == null || r.isCanceled() || r.isTimeout()) {
			return null;
		}
		@SuppressWarnings("unchecked")
		R result = (R) r;
		return result;
	}

	/**
	 * Runs the command and returns its answer; an error answer raises DeviceRTException(-103), no
	 * answer ProcessTimeoutException, a cancel gives null.
	 */
	public <R extends AbstractResponse> R execute(AbstractCommand<R> cmd) {
		R r = execute(cmd, DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		// A null caused by a close or a cancel is returned. Only an unexplained missing answer
		// raises.
		if (r == null && !closed && !cmd.isCanceled()) {
			throw new ProcessTimeoutException("no answer to " + cmd.getClass().getSimpleName());
		}
		return r;
	}

	/**
	 * Runs the command and returns its answer, or null when none came within the time or the
	 * command was cancelled; an error answer raises DeviceRTException(-103).
	 */
	public <R extends AbstractResponse> R execute(AbstractCommand<R> cmd, long timeout, TimeUnit unit) {
		R r = execute(cmd, unit.toMillis(timeout));
		return r == null ? null : checkResponse(r);
	}

	/**
	 * Runs the command without waiting: its answer, or its timeout or cancel, goes through the
	 * converter to the listener, on the connection's event thread.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void executeAsync(AbstractCommand<?> cmd, long timeout, TimeUnit unit, final DeviceEventListener listener,
			final CommandInvoker.ResponseHandler<?> converter) {
		executeAsync(cmd, unit.toMillis(timeout), new ResponseCallback() {
			@Override
			public void onResponse(AbstractResponse response) {
				listener.onEvent(converter.toEvent(response), null);
			}
		});
	}

	/**
	 * Checks an answer: null when the command was cancelled, the answer when it succeeded; an error
	 * answer raises DeviceRTException(-103), a missing one ProcessTimeoutException.
	 */
	public static <T extends CommandResponse> T checkResponse(T response) {
		AbstractResponse r = (AbstractResponse) response;
		// A null answer counts as a timeout.
		if (r == null || r.isTimeout()) {
			throw new ProcessTimeoutException("device response timeout");
		}
		if (r.isCanceled()) {
			return null;
		}
		if (!r.isSuccess()) {
			throw new DeviceRTException(-103, "device answered error code " + r.getResponseCode());
		}
		return response;
	}

	/**
	 * Sends the command and returns at once; the answer, or a {@link AbstractResponse#timeout()} or
	 * {@link AbstractResponse#canceled()} stand-in, goes to the callback on the connection's event
	 * thread.
	 */
	public void executeAsync(AbstractCommand<?> cmd, final long timeoutMs, ResponseCallback callback) {
		final Pending p = send(cmd, callback);
		final String key = cmd.getCodeKey();
		// There is one timer thread per asynchronous command; it lives until the answer or the
		// timeout.
		Thread timer = new Thread("device-timeout") {
			@Override
			public void run() {
				// The timer completes only if it removed the entry itself, so an answer that
				// arrived first is not replaced.
				if (p.await(timeoutMs) == null && pending.remove(key, p)) {
					p.complete(AbstractResponse.timeout());
				}
			}
		};
		timer.setDaemon(true);
		timer.start();
	}

	@Override
	public void cancel(AbstractCommand<?> cmd) {
		// The entry is removed first so the reader cannot complete it meanwhile. An entry that
		// belongs to another command with the same code is put back.
		Pending p = pending.remove(cmd.getCodeKey());
		if (p != null && p.command == cmd) {
			byte[] code = cmd.getCode();
			byte[] packet = new byte[CANCEL_CODE.length + code.length];
			System.arraycopy(CANCEL_CODE, 0, packet, 0, CANCEL_CODE.length);
			System.arraycopy(code, 0, packet, CANCEL_CODE.length, code.length);
			write(packet);
			// The cancel packet is queued before the waiter is released.
			p.complete(AbstractResponse.canceled());
		} else if (p != null) {
			pending.put(cmd.getCodeKey(), p);
		}
	}

	/** Closes the link at the user's request; the close listener hears a successful close. */
	public void close() {
		shutdown(null);
	}

	private Pending send(AbstractCommand<?> cmd, ResponseCallback callback) {
		if (closed) {
			throw new DeviceRTException(-100, "connection is closed");
		}
		// The command is packed before it is registered, so a command that fails to pack leaves no
		// entry behind.
		byte[] packet = cmd.pack();
		Pending p = new Pending(cmd, callback);
		// The channel is set before the command is registered, so a cancel issued as soon as it
		// waits reaches this connection.
		cmd.setChannel(this);
		Pending old = pending.put(cmd.getCodeKey(), p);
		if (old != null) {
			old.complete(AbstractResponse.canceled());
		}
		write(packet);
		return p;
	}

	private void write(byte[] packet) {
		if (logger.isDebugEnabled()) {
			logger.debug("send: " + Dump.getHexDump(packet));
		}
		outgoing.add(frame(packet));
	}

	/** The frame that carries the packet. */
	public static byte[] frame(byte[] packet) {
		byte[] f = new byte[packet.length + 5];
		f[0] = STX;
		// A packet of 300 bytes gives length bytes 0x01 0x2C and a frame of 305 bytes.
		f[1] = (byte) (packet.length >> 8);
		f[2] = (byte) packet.length;
		System.arraycopy(packet, 0, f, 3, packet.length);
		f[f.length - 2] = ETX;
		byte lrc = 0;
		// The XOR covers the length, the packet and ETX, but not STX or the XOR byte itself.
		for (int i = 1; i < f.length - 1; i++) {
			lrc ^= f[i];
		}
		f[f.length - 1] = lrc;
		return f;
	}

	/** Reads the next frame's packet; null at the end of the stream. Bytes before an STX are skipped. */
	public static byte[] readFrame(InputStream in) throws IOException {
		int b;
		while ((b = in.read()) != STX) {
			if (b < 0) {
				return null;
			}
		}
		int hi = in.read();
		int lo = in.read();
		// Only lo is tested: once the stream ends, every later read gives -1 as well.
		if (lo < 0) {
			return null;
		}
		int len = (hi << 8) | lo;
		// The extra 2 bytes are ETX and the XOR byte.
		byte[] rest = new byte[len + 2];
		int n = 0;
		while (n < rest.length) {
			int r = in.read(rest, n, rest.length - n);
			if (r < 0) {
				return null;
			}
			n += r;
		}
		// The XOR starts with the two length bytes, matching frame().
		byte lrc = (byte) (hi ^ lo);
		for (int i = 0; i < len + 1; i++) {
			lrc ^= rest[i];
		}
		if (rest[len] != ETX || lrc != rest[len + 1]) {
			// A bad frame ends the reader, and the link closes with this cause.
			throw new IOException("bad frame: " + ISOUtils.hexString(rest));
		}
		byte[] packet = new byte[len];
		System.arraycopy(rest, 0, packet, 0, len);
		return packet;
	}

	private void readLoop(InputStream in) {
		try {
			byte[] packet;
			while ((packet = readFrame(in)) != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("recv: " + Dump.getHexDump(packet));
				}
				dispatch(packet);
			}
			// A link that close() ended reports a normal close; otherwise the listener gets the
			// cause.
			shutdown(closed ? null : new IOException("the device closed the link"));
		} catch (IOException e) {
			shutdown(closed ? null : e);
		}
	}

	private void dispatch(byte[] packet) {
		for (Map.Entry<String, Pending> e : pending.entrySet()) {
			byte[] code = e.getValue().command.getCode();
			// The length test guarantees the two answer-code bytes exist before unpack reads them.
			if (packet.length >= code.length + 2 && e.getKey().equals(ISOUtils.hexString(packet, 0, code.length))) {
				Pending p = e.getValue();
				AbstractResponse r;
				try {
					r = p.command.unpack(packet);
				} catch (RuntimeException ex) {
					logger.error("failed to decode answer " + Dump.getHexDump(packet), ex);
					// The answer is dropped, and the command keeps waiting until its timeout.
					return;
				}
				// Notifications count only for asynchronous commands; a waiting synchronous
				// command takes them as its final answer.
				if (p.callback != null && p.command.isNotification(r)) {
					p.deliver(r);
				} else if (pending.remove(e.getKey(), p)) {
					p.complete(r);
				}
				return;
			}
		}
		logger.warn("answer nobody waits for: " + Dump.getHexDump(packet));
	}

	private void writeLoop(OutputStream out) {
		try {
			byte[] f;
			while ((f = outgoing.take()) != CLOSE) {
				out.write(f);
				out.flush();
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the writer simply stops.
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			shutdown(e);
		}
	}

	private void shutdown(Exception cause) {
		// Only the first caller goes on, since close, the reader and the writer can all arrive
		// here.
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
		}
		// Frames queued after this marker are never written.
		outgoing.add(CLOSE);
		try {
			closeLink();
		} catch (IOException e) {
			logger.warn("failed to close the link", e);
		}
		// Every waiter wakes with a cancel, so synchronous callers get null instead of a timeout.
		for (String key : pending.keySet()) {
			Pending p = pending.remove(key);
			if (p != null) {
				p.complete(AbstractResponse.canceled());
			}
		}
		// This comes after the cancels, so their callbacks are queued before the executor stops
		// taking tasks.
		events.shutdown();
		DeviceEventListener<ConnectionCloseEvent> listener = closeListener;
		if (listener != null) {
			// The listener runs on whichever thread closed the link.
			listener.onEvent(cause == null ? new ConnectionCloseEvent() : new ConnectionCloseEvent(cause), null);
		}
	}

	/** Receives the answer of an asynchronous command. */
	public interface ResponseCallback {
		void onResponse(AbstractResponse response);
	}

	private class Pending {
		final AbstractCommand<?> command;
		final ResponseCallback callback;
		private AbstractResponse response;

		Pending(AbstractCommand<?> command, ResponseCallback callback) {
			this.command = command;
			this.callback = callback;
		}

		void complete(AbstractResponse r) {
			synchronized (this) {
				// The first completion wins; later answers, timeouts and cancels are ignored.
				if (response != null) {
					return;
				}
				response = r;
				notifyAll();
			}
			// The callback is queued outside the lock, so a slow listener never blocks await.
			if (callback != null) {
				deliver(r);
			}
		}

		/** Hands an answer to the callback on the event thread. */
		void deliver(final AbstractResponse r) {
			events.execute(new Runnable() {
				@Override
				public void run() {
					callback.onResponse(r);
				}
			});
		}

		synchronized AbstractResponse await(long timeoutMs) {
			long end = System.currentTimeMillis() + timeoutMs;
			long left = timeoutMs;
			// A timeout of zero or less returns at once with whatever answer is already there.
			while (response == null && left > 0) {
				try {
					wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					// The interrupt flag is kept, and the caller gets the answer so far, which may
					// be null.
					return response;
				}
				left = end - System.currentTimeMillis();
			}
			return response;
		}
	}
}
