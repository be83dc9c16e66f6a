package standin.terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN for the card terminal (a device, not rebuilt here). It reads the SDK's request frames
 * from a byte stream and answers each command code from its own state. A frame is STX (02), the
 * packet length in two bytes, the packet, ETX (03) and the XOR of the bytes from the length to ETX.
 * A request packet is the two-byte command code and its fields; the answer packet is the same code,
 * a two-character answer code ("00" success) and the answer's fields. Code FF 00 followed by a
 * command code stops that command. One thread reads and one writes, each for the terminal's whole
 * life, as piped streams need.
 */
public class Terminal {
	/** Answer code for a command code the terminal does not know. */
	public static final String UNKNOWN_COMMAND = "01";

	/** Computes the answer fields of one command from its request fields; null: no answer now. */
	public interface Handler {
		byte[] handle(byte[] fields) throws TerminalError;
	}

	/** Work that waits (for a card, a key ...) and then gives the answer fields. */
	public interface Deferred {
		byte[] run() throws TerminalError;
	}

	/** What {@link #awaitEntry} gives when the entry was cancelled (cancel key, reset, the SDK's cancel). */
	public static final String CANCELED = new String("canceled");

	/** An error answer. */
	public static class TerminalError extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		public TerminalError(String code) {
			super(code);
			this.code = code;
		}
	}

	private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
	private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
	private final Map<Integer, byte[]> params = new LinkedHashMap<Integer, byte[]>();
	private volatile int status;
	private volatile int resets;
	private volatile long clockOffset;
	private volatile int batteryStatus;
	private volatile int batteryVoltage = 4100;
	private volatile int batteryLevel = 85;
	private volatile String[] info = { "SN0000000001", "1.0.0", "1.0.0", "1.0.0" };
	private volatile boolean hasDisplay = true;
	private volatile boolean hasPrinter = true;
	private volatile String displayText = "";
	private final BlockingQueue<String> entries = new LinkedBlockingQueue<String>();
	private final Map<Integer, Thread> deferred = new java.util.concurrent.ConcurrentHashMap<Integer, Thread>();
	public final Display display;
	public final Keys keys;
	public final Cards cards;
	public final Emv emv;
	public final PrinterUnit printer;
	public final Firmware firmware;
	public final Files files;

	public Terminal() {
		display = new Display(this);
		keys = new Keys(this);
		cards = new Cards(this);
		emv = new Emv(this);
		printer = new PrinterUnit(this);
		firmware = new Firmware(this);
		files = new Files(this);
		on(0x1D01, new Handler() {
			public byte[] handle(byte[] fields) {
				reset();
				return new byte[0];
			}
		});
		on(0x1D02, new Handler() {
			public byte[] handle(byte[] fields) {
				return new byte[] { (byte) status };
			}
		});
		on(0x1D03, new Handler() {
			public byte[] handle(byte[] fields) {
				return fields;
			}
		});
		on(0x1D04, new Handler() {
			public byte[] handle(byte[] fields) {
				return clockFormat().format(now()).getBytes();
			}
		});
		on(0x1D05, new Handler() {
			public byte[] handle(byte[] fields) throws TerminalError {
				try {
					clockOffset = clockFormat().parse(new String(fields, 0, 14)).getTime() - System.currentTimeMillis();
				} catch (Exception e) {
					throw new TerminalError("02");
				}
				return new byte[0];
			}
		});
		on(0x1D06, new Handler() {
			public byte[] handle(byte[] fields) {
				byte[] tlv = new byte[fields.length - 2];
				System.arraycopy(fields, 2, tlv, 0, tlv.length);
				for (int pos = 0; pos < tlv.length;) {
					int[] tag = Tlv.tag(tlv, pos);
					int[] len = Tlv.length(tlv, tag[1]);
					byte[] v = new byte[len[0]];
					System.arraycopy(tlv, len[1], v, 0, v.length);
					synchronized (params) {
						params.put(Tlv.bare(tag[0]), v);
					}
					pos = len[1] + len[0];
				}
				return new byte[0];
			}
		});
		on(0x1D07, new Handler() {
			public byte[] handle(byte[] fields) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (int pos = 2; pos < fields.length;) {
					int[] tag = Tlv.tag(fields, pos);
					byte[] v;
					synchronized (params) {
						v = params.get(Tlv.bare(tag[0]));
					}
					if (v != null) {
						Tlv.write(out, Tlv.bare(tag[0]), v);
					}
					pos = tag[1];
				}
				return Tlv.withLength(out.toByteArray(), 2);
			}
		});
		on(0x1F01, new Handler() {
			public byte[] handle(byte[] fields) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (String s : info) {
					byte[] b = s.getBytes();
					out.write(b.length);
					out.write(b, 0, b.length);
				}
				out.write(hasDisplay ? 1 : 0);
				out.write(hasPrinter ? 1 : 0);
				return out.toByteArray();
			}
		});
		on(0x1F05, handlers.get(0x1F01));
		on(0x1D0A, new Handler() {
			public byte[] handle(byte[] fields) {
				return new byte[] { (byte) batteryStatus, (byte) (batteryVoltage >> 8), (byte) batteryVoltage,
						(byte) batteryLevel };
			}
		});
	}

	/** The terminal's clock. */
	public Date now() {
		return new Date(System.currentTimeMillis() + clockOffset);
	}

	private static SimpleDateFormat clockFormat() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
	}

	/** What the terminal says of itself: serial number, application, boot and firmware versions, display, printer. */
	public void setInfo(String sn, String appVer, String bootVer, String firmwareVer, boolean display, boolean printer) {
		info = new String[] { sn, appVer, bootVer, firmwareVer };
		hasDisplay = display;
		hasPrinter = printer;
	}

	/** The battery the terminal reports: status (1 charging), millivolts, percent. */
	public void setBattery(int status, int voltage, int level) {
		batteryStatus = status;
		batteryVoltage = voltage;
		batteryLevel = level;
	}

	/** Registers the handler of a command code. */
	public void on(int code, Handler handler) {
		handlers.put(code, handler);
	}

	/** Back to idle: whatever the terminal was doing is dropped. */
	protected void reset() {
		resets++;
		for (Thread t : deferred.values()) {
			t.interrupt();
		}
	}

	/** The text on the display. */
	public String getDisplayText() {
		return displayText;
	}

	public void show(String text) {
		displayText = text;
	}

	/** The person types this value on the keypad and confirms it. */
	public void enter(String value) {
		entries.add(value);
	}

	/** The person presses the cancel key. */
	public void pressCancel() {
		entries.add(CANCELED);
	}

	/**
	 * Waits for what the person types: the value, {@link #CANCELED}, or null when nothing came in
	 * time. Only for {@link Deferred} work.
	 */
	public String awaitEntry(long timeoutMs) {
		try {
			return entries.poll(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return CANCELED;
		}
	}

	/**
	 * Runs work that waits, off the reader thread, and answers the command with its result. A
	 * reset interrupts it (it then answers as the job decides); the SDK's cancel of that command
	 * interrupts it without an answer.
	 */
	public void defer(final int code, final Deferred job) {
		Thread t = new Thread("terminal-" + Integer.toHexString(code)) {
			public void run() {
				String answerCode = "00";
				byte[] out = new byte[0];
				try {
					out = job.run();
				} catch (TerminalError e) {
					answerCode = e.code;
				}
				if (deferred.remove(code, this)) {
					answer(code, answerCode, out);
				}
			}
		};
		t.setDaemon(true);
		deferred.put(code, t);
		t.start();
	}

	/** How many times the terminal was reset. */
	public int getResets() {
		return resets;
	}

	/** Sends an answer to the SDK outside the request it answers, from any thread. */
	public void answer(int code, String answerCode, byte[] fields) {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(code >> 8);
		p.write(code);
		p.write(answerCode.charAt(0));
		p.write(answerCode.charAt(1));
		p.write(fields, 0, fields.length);
		answers.add(p.toByteArray());
	}

	/** Starts answering: requests come from {@code fromSdk}, answers go to {@code toSdk}. */
	public void attach(final InputStream fromSdk, final OutputStream toSdk) {
		Thread reader = new Thread("terminal-reader") {
			public void run() {
				try {
					byte[] packet;
					while ((packet = read(fromSdk)) != null) {
						serve(packet);
					}
				} catch (IOException e) {
					// the SDK closed the link
				}
			}
		};
		Thread writer = new Thread("terminal-writer") {
			public void run() {
				try {
					while (true) {
						toSdk.write(frame(answers.take()));
						toSdk.flush();
					}
				} catch (Exception e) {
					// the link is gone
				}
			}
		};
		reader.setDaemon(true);
		writer.setDaemon(true);
		reader.start();
		writer.start();
	}

	private void serve(byte[] packet) {
		int code = ((packet[0] & 0xff) << 8) | (packet[1] & 0xff);
		byte[] fields = new byte[packet.length - 2];
		System.arraycopy(packet, 2, fields, 0, fields.length);
		if (code == 0xFF00) {
			cancel(((fields[0] & 0xff) << 8) | (fields[1] & 0xff));
			return;
		}
		Handler h = handlers.get(code);
		if (h == null) {
			answer(code, UNKNOWN_COMMAND, new byte[0]);
			return;
		}
		try {
			byte[] out = h.handle(fields);
			if (out != null) {
				answer(code, "00", out);
			}
		} catch (TerminalError e) {
			answer(code, e.code, new byte[0]);
		}
	}

	/** The SDK stopped the command with this code: its waiting work is interrupted. */
	protected void cancel(int code) {
		Thread t = deferred.remove(code);
		if (t != null) {
			t.interrupt();
		}
	}

	private static byte[] frame(byte[] packet) {
		byte[] f = new byte[packet.length + 5];
		f[0] = 0x02;
		f[1] = (byte) (packet.length >> 8);
		f[2] = (byte) packet.length;
		System.arraycopy(packet, 0, f, 3, packet.length);
		f[f.length - 2] = 0x03;
		for (int i = 1; i < f.length - 1; i++) {
			f[f.length - 1] ^= f[i];
		}
		return f;
	}

	private static byte[] read(InputStream in) throws IOException {
		int b;
		while ((b = in.read()) != 0x02) {
			if (b < 0) {
				return null;
			}
		}
		int len = (in.read() << 8) | in.read();
		byte[] rest = new byte[len + 2];
		for (int n = 0; n < rest.length;) {
			int r = in.read(rest, n, rest.length - n);
			if (r < 0) {
				return null;
			}
			n += r;
		}
		byte[] packet = new byte[len];
		System.arraycopy(rest, 0, packet, 0, len);
		return packet;
	}
}
