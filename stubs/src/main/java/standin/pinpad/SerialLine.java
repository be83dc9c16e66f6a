/*
 * STAND-IN for the serial lines of the Android POS (its UART3 port and its USB serial port) and
 * the cable to whatever is plugged into them; the POS's serial services (android.newland) read and
 * write the POS end, a device stand-in such as the PinPad the other end.
 */
package standin.pinpad;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One serial line: its POS end (open, line settings, bytes in and out) and its far end, where a
 * device takes each write of the POS as one chunk and sends bytes back.
 */
public final class SerialLine {
	private static final SerialLine UART3 = new SerialLine();
	private static final SerialLine USB = new SerialLine();

	private final BlockingQueue<byte[]> toDevice = new LinkedBlockingQueue<byte[]>();
	private final StringBuilder toPos = new StringBuilder();
	private boolean open;
	private int baudRate;
	private String format;

	private SerialLine() {
	}

	/** The POS's UART3 port, where the external pin pad plugs in. */
	public static SerialLine uart3() {
		return UART3;
	}

	/** The POS's USB serial port. */
	public static SerialLine usb() {
		return USB;
	}

	// ---- the POS end, used by the serial services

	public synchronized int open() {
		open = true;
		return 0;
	}

	public synchronized int close() {
		open = false;
		return 0;
	}

	public synchronized boolean isOpen() {
		return open;
	}

	/** Sets baud rate and line format (e.g. "8N1NN"); -1 when the port is not open. */
	public synchronized int setconfig(int baudRate, byte[] format) {
		if (!open) {
			return -1;
		}
		this.baudRate = baudRate;
		this.format = format == null ? null : new String(format);
		return 0;
	}

	/** Sends len bytes to the far end as one chunk; -1 when the port is not open. */
	public int write(byte[] buf, int len) {
		if (!isOpen()) {
			return -1;
		}
		toDevice.add(Arrays.copyOf(buf, len));
		return len;
	}

	/**
	 * Reads up to len bytes from the far end, waiting up to timeoutMs for the first one: the
	 * number read, 0 when none came, -1 when the port is not open.
	 */
	public synchronized int read(byte[] buf, int len, int timeoutMs) {
		if (!open) {
			return -1;
		}
		long deadline = System.currentTimeMillis() + Math.max(timeoutMs, 0);
		while (toPos.length() == 0) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return 0;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return 0;
			}
		}
		int n = Math.min(len, toPos.length());
		for (int i = 0; i < n; i++) {
			buf[i] = (byte) toPos.charAt(i);
		}
		toPos.delete(0, n);
		return n;
	}

	/** Drops what the far end sent and the POS has not read. */
	public synchronized void clearInput() {
		toPos.setLength(0);
	}

	public synchronized boolean isInputEmpty() {
		return toPos.length() == 0;
	}

	// ---- the far end, used by the device plugged in

	/** The baud rate the POS set. */
	public synchronized int getBaudRate() {
		return baudRate;
	}

	/** The line format the POS set, e.g. "8N1NN". */
	public synchronized String getFormat() {
		return format;
	}

	/** Empties the line for a device plugged in anew. */
	synchronized void plugIn() {
		toDevice.clear();
		toPos.setLength(0);
	}

	/** The next chunk the POS wrote, or null when none came within timeoutMs. */
	byte[] take(long timeoutMs) throws InterruptedException {
		return toDevice.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** Sends bytes to the POS end. */
	public synchronized void send(byte[] bytes) {
		for (byte b : bytes) {
			toPos.append((char) (b & 0xFF));
		}
		notifyAll();
	}
}
