package standin.terminal;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the terminal's thermal printer (part of the card terminal, which is not rebuilt):
 * a head of 384 dots, 32 characters of the normal font a line. It keeps the paper it printed
 * (text lines, bitmap rows, the millimetres fed, the cuts), its settings, and its status, which
 * the example and tests set ({@link #setStatus}). Commands (code 1B xx): 01 init (settings back to
 * the defaults), 02 status, 03 paper feed, 04 font library, 05 line space, 06 density, 07 font
 * size, 08 paper cut, 09 paper size, 50 print. A print request carries a type (5A text, 4D bitmap
 * rows, 4A script), an optional X9.9 MAC of its data, checked with the working key it carries
 * (decrypted with the main key at the index it names, from {@link Keys}), and the data; its answer
 * is a result code: "00" printed, "01" data it cannot read, "35" working key of a wrong length,
 * "41" MAC mismatch, "42" unknown MAC algorithm, "43" no main key at the index, or the status
 * code when the printer is not ready ("04" out of paper ...); nothing is printed unless "00".
 * Text is GBK, one paper line per line. Bitmap data is width, height and x offset, 2 BCD bytes
 * each, then the rows, most significant bit leftmost, 1 black. A script has one command a line:
 * {@code *text l|c|r <text>} (a text line, left, centred or right in the 32 characters) and
 * {@code *feedline <n>} (n empty lines).
 */
public class PrinterUnit {
	/** Status codes (as the status and print answers carry them). */
	public static final String NORMAL = "00", OUT_OF_PAPER = "04", HEAT_LIMITED = "08", BUSY = "80";
	private static final String DATA_ERROR = "01", KEY_LENGTH_ERROR = "35", MAC_ERROR = "41",
			ALGORITHM_ERROR = "42", KEY_ERROR = "43";
	private static final int CHARS = 32;

	private final Terminal terminal;
	private String status = NORMAL;
	private final List<String> text = new ArrayList<String>();
	private final List<String> rows = new ArrayList<String>();
	private int fed;
	private int cuts;
	private int lineSpace, density, wordStock, paperSize;
	private final int[] fontSize = new int[4];

	PrinterUnit(Terminal terminal) {
		this.terminal = terminal;
		init();
		terminal.on(0x1B01, f -> {
			init();
			return new byte[0];
		});
		terminal.on(0x1B02, f -> status().getBytes());
		terminal.on(0x1B03, f -> {
			ready();
			synchronized (this) {
				fed += f[0] == 0 ? (f[1] & 0xff) << 8 | f[2] & 0xff : 0;
			}
			return new byte[0];
		});
		terminal.on(0x1B04, f -> set(() -> wordStock = f[0]));
		terminal.on(0x1B05, f -> set(() -> lineSpace = f[0] & 0xff));
		terminal.on(0x1B06, f -> set(() -> density = f[0] & 0xff));
		terminal.on(0x1B07, f -> set(() -> fontSize[f[0] * 2 + f[1]] = f[2]));
		terminal.on(0x1B08, f -> {
			ready();
			synchronized (this) {
				cuts++;
			}
			return new byte[0];
		});
		terminal.on(0x1B09, f -> set(() -> paperSize = f[0]));
		terminal.on(0x1B50, this::print);
	}

	/** Sets the status the printer reports ({@link #NORMAL}, {@link #OUT_OF_PAPER} ...). */
	public synchronized void setStatus(String status) {
		this.status = status;
	}

	private synchronized String status() {
		return status;
	}

	/** The text lines printed, in order. */
	public synchronized List<String> getText() {
		return new ArrayList<String>(text);
	}

	/** The bitmap rows printed, in order: a character a dot from the left edge, '#' black, ' ' white. */
	public synchronized List<String> getRows() {
		return new ArrayList<String>(rows);
	}

	/** Millimetres of paper fed. */
	public synchronized int getFed() {
		return fed;
	}

	/** How many times the paper was cut. */
	public synchronized int getCuts() {
		return cuts;
	}

	/** The settings, for a look: line space, density, font library, font sizes, paper size. */
	public synchronized String getSettings() {
		return "lineSpace=" + lineSpace + " density=" + density + " wordStock=" + wordStock + " fontSize="
				+ Arrays.toString(fontSize) + " paperSize=" + paperSize;
	}

	private synchronized void init() {
		lineSpace = 0;
		density = 3;
		wordStock = 0x18;
		Arrays.fill(fontSize, 1);
	}

	private interface Setting {
		void apply();
	}

	private synchronized byte[] set(Setting s) {
		s.apply();
		return new byte[0];
	}

	private void ready() throws Terminal.TerminalError {
		String s = status();
		if (!NORMAL.equals(s)) {
			throw new Terminal.TerminalError(s);
		}
	}

	/** 1B50: type, algorithm, key index, working key (1-byte length), MAC (8), data (2-byte length). */
	private byte[] print(byte[] f) {
		int type = f[0] & 0xff;
		int algorithm = f[1] & 0xff;
		int index = f[2] & 0xff;
		int pos = 3;
		byte[] wk = Arrays.copyOfRange(f, pos + 1, pos + 1 + (f[pos] & 0xff));
		pos += 1 + wk.length;
		byte[] mac = Arrays.copyOfRange(f, pos, pos + 8);
		pos += 8;
		int len = (f[pos] & 0xff) << 8 | f[pos + 1] & 0xff;
		byte[] data = Arrays.copyOfRange(f, pos + 2, pos + 2 + len);
		String result = status();
		if (NORMAL.equals(result)) {
			result = check(algorithm, index, wk, mac, data);
		}
		if (NORMAL.equals(result)) {
			result = type == 0x5A ? printText(data) : type == 0x4D ? printRows(data) : type == 0x4A ? printScript(data)
					: DATA_ERROR;
		}
		return result.getBytes();
	}

	private String check(int algorithm, int index, byte[] wk, byte[] mac, byte[] data) {
		if (algorithm == 0xFF) {
			return NORMAL;
		} else if (algorithm != 0x00) {
			return ALGORITHM_ERROR;
		}
		byte[] main = terminal.keys.key(Keys.MAIN, index);
		if (main == null) {
			return KEY_ERROR;
		}
		if (wk.length != 8 && wk.length != 16 && wk.length != 24) {
			return KEY_LENGTH_ERROR;
		}
		byte[] key = Keys.ecb(main, wk, false);
		return Arrays.equals(mac, Keys.mac(Keys.MAC_X99, key, null, data)) ? NORMAL : MAC_ERROR;
	}

	private synchronized String printText(byte[] data) {
		String s = gbk(data);
		text.addAll(Arrays.asList((s.endsWith("\n") ? s.substring(0, s.length() - 1) : s).split("\n", -1)));
		return NORMAL;
	}

	private synchronized String printRows(byte[] data) {
		int width = bcd(data, 0), height = bcd(data, 2), x = bcd(data, 4);
		if (width < 0 || height < 0 || x < 0) {
			return DATA_ERROR;
		}
		int perRow = (width + 7) / 8;
		if (data.length != 6 + perRow * height) {
			return DATA_ERROR;
		}
		for (int y = 0; y < height; y++) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < x + width; i++) {
				int dot = i - x;
				row.append(dot >= 0 && (data[6 + y * perRow + dot / 8] & 0x80 >> dot % 8) != 0 ? '#' : ' ');
			}
			rows.add(row.toString());
		}
		return NORMAL;
	}

	private synchronized String printScript(byte[] data) {
		List<String> lines = new ArrayList<String>();
		for (String line : gbk(data).split("\n")) {
			if (line.startsWith("*text ") && line.length() >= 7 && "lcr".indexOf(line.charAt(6)) >= 0) {
				String t = line.length() > 8 ? line.substring(8) : "";
				int room = Math.max(CHARS - gbk(t).length, 0);
				int left = line.charAt(6) == 'l' ? 0 : line.charAt(6) == 'c' ? room / 2 : room;
				lines.add(spaces(left) + t);
			} else if (line.matches("\\*feedline \\d+")) {
				for (int n = Integer.parseInt(line.substring(10)); n > 0; n--) {
					lines.add("");
				}
			} else if (!line.isEmpty()) {
				return DATA_ERROR;
			}
		}
		text.addAll(lines);
		return NORMAL;
	}

	/** The 4-digit BCD number at off; -1 if it is none. */
	private static int bcd(byte[] b, int off) {
		String digits = off + 2 <= b.length ? String.format("%02X%02X", b[off], b[off + 1]) : "";
		return digits.matches("\\d{4}") ? Integer.parseInt(digits) : -1;
	}

	private static String spaces(int n) {
		char[] c = new char[n];
		Arrays.fill(c, ' ');
		return new String(c);
	}

	private static String gbk(byte[] b) {
		try {
			return new String(b, "GBK");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] gbk(String s) {
		try {
			return s.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
