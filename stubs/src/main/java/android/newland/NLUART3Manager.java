/*
 * STAND-IN for the Android POS's UART3 system service ("uart3_service"), which cannot be had
 * here. It works the POS end of the stand-in UART3 line (standin.pinpad.SerialLine), where the
 * external pin pad stand-in plugs in.
 */
package android.newland;

import standin.pinpad.SerialLine;

/**
 * The UART3 serial port: open, configure, read, write, close.
 */
public class NLUART3Manager {
	private static final int FLUSH_INPUT = 21515;
	private static final int INPUT_EMPTY = 21531;

	private final SerialLine line;
	private final String version;

	public NLUART3Manager() {
		this(SerialLine.uart3(), "UART3 1.0");
	}

	/** The same service on another line (the USB serial service is one). */
	NLUART3Manager(SerialLine line, String version) {
		this.line = line;
		this.version = version;
	}

	public int open() {
		return line.open();
	}

	public int close() {
		return line.close();
	}

	/** True while the port is open. */
	public boolean isValid() {
		return line.isOpen();
	}

	public String getVersion() {
		return version;
	}

	/** Sets the baud rate and line format (e.g. "8N1NN"); 0 on success. */
	public int setconfig(int baudRate, int flag, byte[] format) {
		return line.setconfig(baudRate, format);
	}

	/** 21515 drops unread input (0); 21531 answers 0 when no input is waiting, 1 otherwise. */
	public int ioctl(int cmd, byte[] arg) {
		if (cmd == FLUSH_INPUT) {
			line.clearInput();
			return 0;
		}
		if (cmd == INPUT_EMPTY) {
			return line.isInputEmpty() ? 0 : 1;
		}
		return -1;
	}

	/** Reads up to len bytes within timeoutMs: the number read, -1 when the port is closed. */
	public int read(byte[] buf, int len, int timeoutMs) {
		return line.read(buf, len, timeoutMs);
	}

	/** Writes len bytes: the number written, -1 when the port is closed. */
	public int write(byte[] buf, int len, int timeoutMs) {
		return line.write(buf, len);
	}
}
