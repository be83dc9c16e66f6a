/*
 * STAND-IN for the external PIN pad that plugs into the Android POS's serial port, which cannot
 * be had here: it reads the frames the SDK sends over a SerialLine and answers them from its own
 * state (keys, the PIN typed on it, its display, a contactless card on its reader, whose Mifare
 * blocks the card itself keeps).
 */
package standin.pinpad;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.terminal.CardsContactless;

/**
 * An external PIN pad. It takes two frame forms (see the SDK's PinpadChannel): coded commands
 * (STX, BCD length, two-byte code, '/', data, ETX, LRC), answered in the same form with the code's
 * second byte plus one, '/', then the fields; and raw packets (STX, 2-byte length, packet, LRC,
 * ETX), answered in the same form. Its keys sit in slots named "MAIN:i" (main keys), "PIN:i",
 * "MAC:i", "DATA:i" (working keys of the coded commands) and "WK:m:s" (a working key loaded by the
 * ESC packets into slot s under main key m).
 */
public class PinPad {
	private static final byte STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15, CAN = 0x18, ESC = 0x1B, FS = 0x1C;
	private static final byte OK = (byte) 0xAA, FAILED = 0x45;
	private static final String CANCEL_KEY = "\u0018cancel";
	private static final byte[] DONE = { 0x00, 0x00 }, REFUSED = { 0x00, 0x02 };

	private final Map<String, byte[]> keys = new HashMap<String, byte[]>();
	private final BlockingQueue<String> keypad = new LinkedBlockingQueue<String>();
	private final ByteArrayOutputStream macParts = new ByteArrayOutputStream();
	private final String version;
	private volatile String display = "";
	private volatile CardsContactless card;
	private final Map<Integer, byte[]> mifareKeys = new HashMap<Integer, byte[]>();
	private byte[] loadedKey;
	private int authenticatedSector = -1;
	private volatile boolean pinPending, abort;
	private SerialLine line;
	private Thread reader;

	public PinPad(String version) {
		this.version = version;
	}

	/** Plugs the pad into a line (unplugging it from any other) and starts answering. */
	public synchronized PinPad plugInto(final SerialLine serialLine) {
		unplug();
		line = serialLine;
		line.plugIn();
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!Thread.currentThread().isInterrupted()) {
						byte[] chunk = serialLine.take(200);
						if (chunk != null) {
							receive(chunk);
						}
					}
				} catch (InterruptedException e) {
					// unplugged
				}
			}
		}, "pinpad");
		reader.setDaemon(true);
		reader.start();
		return this;
	}

	public synchronized void unplug() {
		if (reader != null) {
			reader.interrupt();
			reader = null;
		}
	}

	/** Puts a clear key into a slot, as key injection does (slot names: see the class). */
	public synchronized void setKey(String slot, byte[] key) {
		keys.put(slot, key.clone());
	}

	/** The check value (3 bytes) of the key in a slot; null when the slot is empty. */
	public synchronized byte[] checkValue(String slot) {
		byte[] k = keys.get(slot);
		return k == null ? null : PinPadKeys.kcv(k);
	}

	/** The person types these digits on the pad and confirms. */
	public void enter(String pin) {
		keypad.add(pin);
	}

	/** The person presses the pad's cancel key. */
	public void pressCancel() {
		keypad.add(CANCEL_KEY);
	}

	public String getDisplayText() {
		return display;
	}

	/** A contactless card is held on the pad's reader. */
	public synchronized void presentCard(CardsContactless card) {
		this.card = card;
		authenticatedSector = -1;
	}

	public synchronized void removeCard() {
		card = null;
		authenticatedSector = -1;
	}

	private void receive(byte[] chunk) {
		if (chunk.length == 1) {
			if (chunk[0] == CAN && pinPending) {
				abort = true;
			}
			return;
		}
		if (chunk[0] != STX || chunk.length < 5) {
			return;
		}
		int bcd = bcd(chunk[1], chunk[2]);
		int bin = ((chunk[1] & 0xFF) << 8) | (chunk[2] & 0xFF);
		if (bcd >= 3 && chunk.length == bcd + 5 && chunk[5] == '/' && chunk[3 + bcd] == ETX
				&& chunk[4 + bcd] == lrc(chunk, 1, 3 + bcd)) {
			coded(chunk[3], chunk[4], Arrays.copyOfRange(chunk, 6, 3 + bcd));
		} else if (chunk.length == bin + 5 && chunk[4 + bin] == ETX && chunk[3 + bin] == lrc(chunk, 3, 2 + bin)) {
			raw(Arrays.copyOfRange(chunk, 3, 3 + bin));
		} else {
			line.send(new byte[] { NAK });
		}
	}

	// ---- coded commands

	private void coded(byte c0, byte c1, final byte[] d) {
		String code = new String(new byte[] { c0, c1 });
		if (code.equals("32")) {
			worker(new Runnable() {
				@Override
				public void run() {
					pinEntry(d);
				}
			});
		} else if (code.equals("38")) {
			if (pinPending) {
				abort = true;
			}
		} else if (code.equals("8C")) {
			mac(d);
		} else if (code.equals("80")) {
			crypt(d);
		} else if (code.equals("4e")) {
			display = "";
			answer(c0, c1, "00", new byte[0]);
		} else if (code.equals("3C")) {
			StringBuilder s = new StringBuilder();
			int start = 0;
			for (int i = 0; i < d.length; i++) {
				if (d[i] == FS) {
					s.append(s.length() > 0 ? "\n" : "").append(new String(d, start, i - start));
					start = i + 1;
				}
			}
			display = s.toString();
			line.send(new byte[] { ACK });
		} else {
			line.send(new byte[] { NAK });
		}
	}

	/** PIN entry: key index, key type, mode, PAN, FS, min, 0, max, 0, seconds, key flag, 4 prompts. */
	private void pinEntry(byte[] d) {
		int p = 3;
		while (p < d.length && d[p] != FS) {
			p++;
		}
		String pan = new String(d, 3, p - 3);
		int seconds = d[p + 5] & 0xFF;
		byte[] key = d[1] == 0 ? key("PIN:" + (d[0] & 0xFF)) : null;
		if (key == null) {
			answer((byte) '3', (byte) '2', d[1] == 0 ? "43" : "02", new byte[0]);
			return;
		}
		display = "PIN:";
		String typed = awaitKeys(seconds * 1000L);
		display = "";
		if (typed == null) {
			answer((byte) '3', (byte) '2', abort ? "04" : "01", new byte[0]);
		} else if (typed.equals(CANCEL_KEY)) {
			answer((byte) '3', (byte) '2', "00", new byte[] { 0x36, 0 });
		} else if (typed.length() == 0) {
			answer((byte) '3', (byte) '2', "00", new byte[] { 0x30, 0 });
		} else {
			byte[] block = PinPadKeys.crypt(key, null, PinPadKeys.pinBlock(typed, pan), true);
			byte[] f = new byte[2 + block.length];
			f[0] = 0x30;
			f[1] = (byte) typed.length();
			System.arraycopy(block, 0, f, 2, block.length);
			answer((byte) '3', (byte) '2', "00", f);
		}
	}

	/** What is typed within the time; null on timeout or abort. */
	private String awaitKeys(long ms) {
		abort = false;
		pinPending = true;
		try {
			long deadline = System.currentTimeMillis() + ms;
			while (!abort && System.currentTimeMillis() < deadline) {
				String v = keypad.poll(50, TimeUnit.MILLISECONDS);
				if (v != null) {
					return v;
				}
			}
			return null;
		} catch (InterruptedException e) {
			return null;
		} finally {
			pinPending = false;
		}
	}

	/** MAC: key index, key type, algorithm, part (0 first, 1 middle, 2 last, 3 whole), length, data. */
	private void mac(byte[] d) {
		int part = d[3];
		int n = ((d[4] & 0xFF) << 8) | (d[5] & 0xFF);
		byte[] key = key("MAC:" + (d[0] & 0xFF));
		byte[] head = { d[3] };
		if (d[1] != 0 || d[2] < PinPadKeys.MAC_X99 || d[2] > PinPadKeys.MAC_9606) {
			answer((byte) '8', (byte) 'C', head, "02", new byte[0]);
			return;
		}
		if (key == null) {
			answer((byte) '8', (byte) 'C', head, "43", new byte[0]);
			return;
		}
		synchronized (macParts) {
			if (part == 0 || part == 3) {
				macParts.reset();
			}
			macParts.write(d, 6, n);
			if (part == 0 || part == 1) {
				answer((byte) '8', (byte) 'C', head, "00", new byte[0]);
				return;
			}
			answer((byte) '8', (byte) 'C', head, "00", PinPadKeys.mac(d[2], key, macParts.toByteArray()));
		}
	}

	/** Data: key index, mode (1 CBC, 2 ECB encrypt; 3 CBC, 4 ECB decrypt), length, data, flag, 0, IV. */
	private void crypt(byte[] d) {
		int mode = d[1];
		int n = ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
		byte[] key = key("DATA:" + (d[0] & 0xFF));
		byte[] head = { d[1] };
		if (key == null) {
			answer((byte) '8', (byte) '0', head, "43", new byte[0]);
			return;
		}
		if (n % 8 != 0 || mode < 1 || mode > 4) {
			answer((byte) '8', (byte) '0', head, "45", new byte[0]);
			return;
		}
		byte[] iv = mode == 1 || mode == 3 ? Arrays.copyOfRange(d, 6 + n, 14 + n) : null;
		byte[] r = PinPadKeys.crypt(key, iv, Arrays.copyOfRange(d, 4, 4 + n), mode <= 2);
		byte[] f = new byte[2 + r.length];
		f[0] = (byte) (r.length >> 8);
		f[1] = (byte) r.length;
		System.arraycopy(r, 0, f, 2, r.length);
		answer((byte) '8', (byte) '0', head, "00", f);
	}

	private void answer(byte c0, byte c1, String status, byte[] fields) {
		answer(c0, c1, new byte[0], status, fields);
	}

	/** Sends the answer frame of command c0 c1: code + 1, '/', head, status, fields. */
	private void answer(byte c0, byte c1, byte[] head, String status, byte[] fields) {
		int n = 3 + head.length + 2 + fields.length;
		byte[] f = new byte[n + 5];
		f[0] = STX;
		f[1] = (byte) (((n / 1000) << 4) | (n / 100 % 10));
		f[2] = (byte) (((n / 10 % 10) << 4) | (n % 10));
		f[3] = c0;
		f[4] = (byte) (c1 + 1);
		f[5] = '/';
		System.arraycopy(head, 0, f, 6, head.length);
		f[6 + head.length] = (byte) status.charAt(0);
		f[7 + head.length] = (byte) status.charAt(1);
		System.arraycopy(fields, 0, f, 8 + head.length, fields.length);
		f[3 + n] = ETX;
		f[4 + n] = lrc(f, 1, 3 + n);
		line.send(f);
	}

	// ---- raw packets

	private void raw(byte[] p) {
		if (p.length == 2 && p[0] == 0x31 && p[1] == 0x10) {
			rawAnswer(version.getBytes());
		} else if ((p.length == 4 && p[0] == '2' && p[1] == '$') || (p.length == 6 && p[0] == '5' && p[1] == '!')) {
			final int seconds = ((p[p.length - 2] & 0xFF) << 8) | (p[p.length - 1] & 0xFF);
			final int kinds = p[0] == '2' ? CardsContactless.TYPE_A | CardsContactless.TYPE_B : p[2];
			worker(new Runnable() {
				@Override
				public void run() {
					rawAnswer(powerOnCard(kinds, seconds));
				}
			});
		} else if (p.length >= 3 && p[0] == '3') {
			rawAnswer(mifare(p));
		} else if (p.length >= 2 && p[0] == ESC) {
			line.send(new byte[] { ACK });
			rawAnswer(new byte[] { escape(p) ? OK : FAILED });
		} else {
			line.send(new byte[] { NAK });
		}
	}

	/**
	 * Contactless power on ('2' '$' seconds, for a type A or B card, or the search '5' '!' card
	 * kinds 'R' seconds, with the kinds as {@link CardsContactless} codes them): the card of such a
	 * kind on the reader within the time as 00 00, its kind (0A type A, 0B type B, 0C Mifare), ATQ,
	 * UID, SAK, each with a 1-byte length before it but the kind; 00 01 without one.
	 */
	private byte[] powerOnCard(int kinds, int seconds) {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		CardsContactless c = card;
		while ((c == null || (c.type & kinds) == 0) && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
			c = card;
		}
		if (c == null || (c.type & kinds) == 0) {
			return new byte[] { 0x00, 0x01 };
		}
		synchronized (this) {
			authenticatedSector = -1;
		}
		byte[] uid = c.serial;
		byte[] r = new byte[9 + uid.length];
		r[2] = (byte) (c.type == CardsContactless.TYPE_B ? 0x0B : c.type == CardsContactless.MIFARE ? 0x0C : 0x0A);
		r[3] = 2;
		r[4] = 0x04;
		r[6] = (byte) uid.length;
		System.arraycopy(uid, 0, r, 7, uid.length);
		r[7 + uid.length] = 1;
		r[8 + uid.length] = (byte) (c.type == CardsContactless.MIFARE ? 0x08 : 0x20);
		return r;
	}

	/**
	 * The Mifare packets, '3' and: '#' store a key (key mode, index, 6-byte key), '$' load a stored
	 * key (key mode, index), '%' authenticate a block's sector with the loaded key (key mode, 4-byte
	 * serial number, block), '&' with a key sent along (the same, then the 6-byte key), '\'' read a
	 * block, '(' write one (block, 16 bytes), ')' and '*' add to and take from a value block (block,
	 * amount in 4 bytes, least significant first). Key modes 00 and 60 are key A, 01 and 61 key B.
	 * Answer 00 00 (and the block read); 00 02 when there is no such key or card, the key is wrong,
	 * the block's sector is not authenticated or the value block refuses the change.
	 */
	private synchronized byte[] mifare(byte[] p) {
		CardsContactless c = card;
		boolean keyB = (p[2] & 0x01) != 0;
		int block = p.length > 7 ? p[7] & 0xFF : 0;
		switch (p[1]) {
		case '#':
			mifareKeys.put((keyB ? 0x100 : 0) | (p[3] & 0xFF), Arrays.copyOfRange(p, 4, 10));
			return DONE;
		case '$':
			loadedKey = mifareKeys.get((keyB ? 0x100 : 0) | (p[3] & 0xFF));
			return loadedKey == null ? REFUSED : DONE;
		case '%':
		case '&':
			byte[] key = p[1] == '%' ? loadedKey : Arrays.copyOfRange(p, 8, 14);
			authenticatedSector = -1;
			if (c == null || key == null || !Arrays.equals(c.serial, Arrays.copyOfRange(p, 3, 7))
					|| !c.authenticates(keyB, key, block)) {
				return REFUSED;
			}
			authenticatedSector = block / 4;
			return DONE;
		default:
			block = p[2] & 0xFF;
			if (c == null || authenticatedSector != block / 4) {
				return REFUSED;
			}
			if (p[1] == '\'') {
				byte[] r = Arrays.copyOf(DONE, 18);
				System.arraycopy(c.read(block), 0, r, 2, 16);
				return r;
			}
			if (p[1] == '(') {
				c.block(block, Arrays.copyOfRange(p, 3, 19));
				return DONE;
			}
			byte[] v = Arrays.copyOfRange(p, 3, 7);
			long amount = (v[0] & 0xFF) | (v[1] & 0xFF) << 8 | (v[2] & 0xFF) << 16 | (long) (v[3] & 0xFF) << 24;
			return (p[1] == ')' || p[1] == '*') && c.add(block, p[1] == ')' ? amount : -amount) ? DONE : REFUSED;
		}
	}

	/**
	 * The ESC key packets: R clear main key (index in nibbles), M load a clear main key (index,
	 * 32 check characters, key in nibbles, 2 CRC bytes), A activate (main, slot, algorithm), S load a
	 * working key into a slot (main, slot, length, key encrypted under the main key in nibbles).
	 */
	private synchronized boolean escape(byte[] p) {
		switch (p[1]) {
		case 'R':
			if (p.length == 6) {
				keys.remove("MAIN:" + (PinPadKeys.fromNibbles(p, 2, 2)[0] & 0xFF));
			}
			return true;
		case 'M': {
			byte[] k = PinPadKeys.fromNibbles(p, 35, p.length - 37);
			if (k.length != 8 && k.length != 16 && k.length != 24) {
				return false;
			}
			keys.put("MAIN:" + (p[2] & 0xFF), k);
			return true;
		}
		case 'A':
			return true;
		case 'S': {
			byte[] main = keys.get("MAIN:" + (p[2] & 0xFF));
			int n = p[4] & 0xFF;
			if (main == null || p.length != 7 + n || (n != 16 && n != 32)) {
				return false;
			}
			byte[] k = PinPadKeys.crypt(main, null, PinPadKeys.fromNibbles(p, 5, n), false);
			keys.put("WK:" + (p[2] & 0xFF) + ":" + (p[3] & 0xFF), k);
			return true;
		}
		default:
			return false;
		}
	}

	private void rawAnswer(byte[] payload) {
		byte[] f = new byte[payload.length + 5];
		f[0] = STX;
		f[1] = (byte) (payload.length >> 8);
		f[2] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 3, payload.length);
		f[3 + payload.length] = lrc(f, 3, 2 + payload.length);
		f[4 + payload.length] = ETX;
		line.send(f);
	}

	private synchronized byte[] key(String slot) {
		return keys.get(slot);
	}

	private static void worker(Runnable r) {
		Thread t = new Thread(r, "pinpad-work");
		t.setDaemon(true);
		t.start();
	}

	private static int bcd(byte hi, byte lo) {
		int[] d = { (hi >> 4) & 0x0F, hi & 0x0F, (lo >> 4) & 0x0F, lo & 0x0F };
		int v = 0;
		for (int x : d) {
			if (x > 9) {
				return -1;
			}
			v = v * 10 + x;
		}
		return v;
	}

	private static byte lrc(byte[] b, int from, int to) {
		byte x = 0;
		for (int i = from; i <= to; i++) {
			x ^= b[i];
		}
		return x;
	}
}
