package standin.terminal;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the terminal's key store and PIN pad (part of the card terminal, which is not
 * rebuilt): main keys, PIN/MAC/data working keys, DUKPT keys and public keys loaded into it, PIN
 * entry with ANSI X9.8 PIN blocks, MACs and data encryption with the keys it holds (3DES; SM4 and
 * AES are not kept: such requests get error "02"). It answers the PIN commands 1A01 to 1A0E and,
 * for the KSN step of a DUKPT track read, 1E02 as if no card were presented (the card reader may
 * take that code over and call {@link #swipeWithoutCard} and {@link #nextKsn}). Error answers: "41"
 * check value mismatch, "43" no key at the index, "45" key data of a wrong length, "77" PIN entry
 * timed out.
 * <p>
 * Public API for the other units, the example and the tests: {@link #key}/{@link #putKey} (a key
 * by kind and index), {@link #ecb}/{@link #cbc} (3DES with a key), {@link #kcv}, {@link #mac} (with
 * a key or with the MAC key at an index), {@link #pinBlock}, {@link #currentKsn}/{@link #nextKsn}/
 * {@link #dukptKey} (DUKPT; the variants and the derivation are in {@link KeysDukpt}),
 * {@link #swipeWithoutCard}.
 */
public class Keys {
	/** Key kinds (as the terminal codes key types): main key, PIN, MAC and data (track) working key. */
	public static final int MAIN = 0, PIN = 1, MAC = 2, DATA = 3;
	/** MAC algorithms as the MAC request codes them (see {@link #mac(int, byte[], byte[], byte[])}). */
	public static final int MAC_X99 = 0, MAC_X919 = 1, MAC_ECB = 2, MAC_9606 = 3, MAC_CBC = 4;

	private static final String UNSUPPORTED = "02", KCV_ERROR = "41", NO_KEY = "43", LENGTH_ERROR = "45",
			TIMEOUT = "77";

	private final Terminal terminal;
	private final Map<Integer, byte[]> store = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> ipeks = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> ksns = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[][]> publicKeys = new HashMap<Integer, byte[][]>();

	Keys(Terminal terminal) {
		this.terminal = terminal;
		terminal.on(0x1A01, f -> new byte[0]);
		terminal.on(0x1A02, f -> loadMainKey(new In(f)));
		terminal.on(0x1A03, f -> loadWorkingKey(new In(f)));
		terminal.on(0x1A04, f -> {
			In in = new In(f);
			int form = in.u8();
			in.u8();
			byte[] ipek = in.var1();
			byte[] ksn = in.var1();
			int index = in.u8();
			return loadIpek(form, index, ksn, ipek, index, in.var1());
		});
		terminal.on(0x1A0B, f -> {
			In in = new In(f);
			return loadIpek(in.u8(), in.u8(), in.var1(), in.var1(), in.u8(), in.var1());
		});
		terminal.on(0x1A05, f -> loadPublicKey(new In(f)));
		terminal.on(0x1A06, f -> pinInput(new In(f)));
		terminal.on(0x1A07, f -> encryptPin(new In(f)));
		terminal.on(0x1A08, f -> mac(new In(f)));
		terminal.on(0x1A09, f -> encrypt(new In(f)));
		terminal.on(0x1A0A, f -> checkKey(new In(f)));
		terminal.on(0x1A0C, f -> {
			In in = new In(f);
			int index = in.u8();
			byte[] ksn = in.u8() != 0 ? nextKsn(index) : currentKsn(index);
			if (ksn == null) {
				throw new Terminal.TerminalError(NO_KEY);
			}
			return new Out().var1(ksn).bytes();
		});
		terminal.on(0x1A0D, f -> deleteKeys(new In(f)));
		terminal.on(0x1A0E, f -> {
			List<Character> digits = new ArrayList<Character>();
			for (char c = '0'; c <= '9'; c++) {
				digits.add(c);
			}
			Collections.shuffle(digits);
			StringBuilder layout = new StringBuilder();
			for (char c : digits) {
				layout.append(c);
			}
			return layout.append("FFFFFF").toString().getBytes();
		});
		terminal.on(0x1E02, this::swipeWithoutCard);
	}

	// ---- public API ----

	/** The key (in clear) of a kind ({@link #MAIN}, {@link #PIN}, {@link #MAC}, {@link #DATA}) at an index; null if none. */
	public synchronized byte[] key(int kind, int index) {
		return store.get(kind << 8 | index);
	}

	/** Puts a key (in clear) into the store, as the factory loads a transport key. */
	public synchronized void putKey(int kind, int index, byte[] key) {
		store.put(kind << 8 | index, key.clone());
	}

	/** 3DES-ECB (DES with an 8-byte key) without padding: data is whole 8-byte blocks. */
	public static byte[] ecb(byte[] key, byte[] data, boolean encrypt) {
		return crypt("DESede/ECB/NoPadding", key, null, data, encrypt);
	}

	/** 3DES-CBC (DES with an 8-byte key) without padding; a null or empty iv is zero. */
	public static byte[] cbc(byte[] key, byte[] iv, byte[] data, boolean encrypt) {
		return crypt("DESede/CBC/NoPadding", key, iv == null || iv.length == 0 ? new byte[8] : iv, data, encrypt);
	}

	/** The check value of a key: the first 4 bytes of the key encrypting a zero block. */
	public static byte[] kcv(byte[] key) {
		return Arrays.copyOf(ecb(key, new byte[8], true), 4);
	}

	/**
	 * A MAC of data (padded with 00 to whole blocks) under a 3DES key: {@link #MAC_X99} DES-CBC under
	 * the key's left half, the last block (ANSI X9.9); {@link #MAC_X919} the same, then that block
	 * decrypted with the right half and encrypted with the left (ANSI X9.19); {@link #MAC_ECB} the
	 * XOR of all blocks as 16 hex characters, the first 8 encrypted, XORed with the last 8,
	 * encrypted, and the first 8 hex characters (ASCII) of that; {@link #MAC_9606} the XOR of all
	 * blocks encrypted; {@link #MAC_CBC} 3DES-CBC, the last block. The iv (null: zero) starts the
	 * CBC chains. Null for another algorithm.
	 */
	public static byte[] mac(int algorithm, byte[] key, byte[] iv, byte[] data) {
		byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		byte[] left = Arrays.copyOf(key, 8);
		switch (algorithm) {
		case MAC_X99:
			return last(cbc(left, iv, padded, true));
		case MAC_X919:
			byte[] r = ecb(Arrays.copyOfRange(key, 8, 16), last(cbc(left, iv, padded, true)), false);
			return ecb(left, r, true);
		case MAC_ECB:
			byte[] h = hex(xorBlocks(padded)).getBytes();
			byte[] e = ecb(key, xor(ecb(key, Arrays.copyOf(h, 8), true), Arrays.copyOfRange(h, 8, 16)), true);
			return hex(e).substring(0, 8).getBytes();
		case MAC_9606:
			return ecb(key, xorBlocks(padded), true);
		case MAC_CBC:
			return last(cbc(key, iv, padded, true));
		default:
			return null;
		}
	}

	/** A MAC (as {@link #mac(int, byte[], byte[], byte[])}, zero iv) with the MAC working key at index; null if none. */
	public byte[] mac(int algorithm, int index, byte[] data) {
		byte[] key = key(MAC, index);
		return key == null ? null : mac(algorithm, key, null, data);
	}

	/**
	 * The clear ANSI X9.8 (ISO 9564 format 0) PIN block: 0, the PIN length, the digits, F fill,
	 * XORed with 0000 and the 12 PAN digits before the check digit (not XORed when pan is null).
	 */
	public static byte[] pinBlock(String pin, String pan) {
		String p = (String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
		if (pan == null) {
			return KeysDukpt.hex(p);
		}
		String digits = "000000000000" + pan.substring(0, Math.max(pan.length() - 1, 0));
		return xor(KeysDukpt.hex(p), KeysDukpt.hex("0000" + digits.substring(digits.length() - 12)));
	}

	/** The KSN of the DUKPT key at index (10 bytes); null if no DUKPT key is there. */
	public synchronized byte[] currentKsn(int index) {
		byte[] ksn = ksns.get(index);
		return ksn == null ? null : ksn.clone();
	}

	/** Steps the KSN of the DUKPT key at index and gives the new one; null if none (or used up). */
	public synchronized byte[] nextKsn(int index) {
		byte[] ksn = ksns.get(index);
		ksn = ksn == null ? null : KeysDukpt.next(ksn);
		if (ksn != null) {
			ksns.put(index, ksn);
		}
		return ksn == null ? null : ksn.clone();
	}

	/** The transaction key of the current KSN of the DUKPT key at index (variants: {@link KeysDukpt}); null if none. */
	public synchronized byte[] dukptKey(int index) {
		byte[] ipek = ipeks.get(index);
		return ipek == null ? null : KeysDukpt.transactionKey(ipek, ksns.get(index));
	}

	// ---- the commands ----

	/** 1A02: use, main index, key data (2-byte length), check value, key-encryption key index. */
	private byte[] loadMainKey(In in) throws Terminal.TerminalError {
		int use = in.u8();
		int index = in.u8();
		byte[] data = in.var2();
		byte[] check = in.var1();
		int kekIndex = in.u8();
		byte[] key;
		if (use == 0x0D) {
			key = data;
		} else if (use == 0x01 || use == 0x03 || use == 0x04) {
			key = decryptUnder(key(MAIN, kekIndex), data);
		} else {
			throw new Terminal.TerminalError(UNSUPPORTED);
		}
		return store(MAIN, index, key, check);
	}

	/** 1A03: working key type, main key index, working key index, encrypted key, check value. */
	private byte[] loadWorkingKey(In in) throws Terminal.TerminalError {
		int type = in.u8();
		byte[] mainKey = key(MAIN, in.u8());
		int index = in.u8();
		byte[] data = in.var1();
		byte[] check = in.var1();
		if (type > 2) {
			throw new Terminal.TerminalError(UNSUPPORTED);
		}
		return store(type + 1, index, decryptUnder(mainKey, data), check);
	}

	/** 1A04 and 1A0B: the IPEK in clear (form 04) or under the main key at mainIndex (form 03). */
	private byte[] loadIpek(int form, int index, byte[] ksn, byte[] ipek, int mainIndex, byte[] check)
			throws Terminal.TerminalError {
		if (form == 0x03) {
			ipek = decryptUnder(key(MAIN, mainIndex), ipek);
		} else if (form != 0x04) {
			throw new Terminal.TerminalError(UNSUPPORTED);
		}
		if (ipek.length != 16 || ksn.length != 10) {
			throw new Terminal.TerminalError(LENGTH_ERROR);
		}
		byte[] kcv = checked(ipek, check);
		synchronized (this) {
			ipeks.put(index, ipek);
			ksns.put(index, ksn);
		}
		return kcv;
	}

	/** 1A05: type, index, key as hex text, modulus length, exponent length, check value, extra data. */
	private byte[] loadPublicKey(In in) throws Terminal.TerminalError {
		in.u8();
		int index = in.u8();
		byte[] key = KeysDukpt.hex(new String(in.var2()));
		int modLen = number(in.var1());
		in.var1();
		byte[] check = in.var1();
		byte[] sha1;
		try {
			sha1 = MessageDigest.getInstance("SHA-1").digest(key);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (check.length > 0 && !Arrays.equals(check, Arrays.copyOf(sha1, check.length))) {
			return new byte[] { 0x01 };
		}
		synchronized (this) {
			publicKeys.put(index, new byte[][] { Arrays.copyOf(key, modLen), Arrays.copyOfRange(key, modLen, key.length) });
		}
		return new byte[] { 0x00 };
	}

	/**
	 * 1A06: key index, key management, account use, PAN, most digits, padding, enter alone, text,
	 * seconds. Shows the text, waits for the PIN typed on the keypad and answers its block.
	 */
	private byte[] pinInput(In in) throws Terminal.TerminalError {
		final int index = in.u8();
		final int manage = in.u8();
		final boolean useAccount = in.u8() == 1;
		final String pan = new String(in.var1());
		in.u8();
		in.var1();
		final boolean enterAlone = in.u8() != 0;
		final String text = string(in.var1());
		final long end = System.currentTimeMillis() + in.u16() * 1000L;
		pinKey(index, manage, false);
		terminal.defer(0x1A06, () -> {
			terminal.show(text.isEmpty() ? "PLEASE INPUT PIN" : text);
			String pin;
			do {
				pin = terminal.awaitEntry(Math.max(end - System.currentTimeMillis(), 1));
			} while (pin != null && pin.isEmpty() && !enterAlone);
			if (pin == null) {
				throw new Terminal.TerminalError(TIMEOUT);
			}
			if (pin == Terminal.CANCELED) {
				return new Out().u8(0x06).u8(0).var1(null).var1(null).bytes();
			}
			if (pin.isEmpty()) {
				return new Out().u8(0x00).u8(0).var1(null).var1(null).bytes();
			}
			byte[][] key = pinKey(index, manage, true);
			byte[] block = ecb(key[0], pinBlock(pin, useAccount ? pan : null), true);
			return new Out().u8(0x00).u8(pin.length()).var1(block).var1(key[1]).bytes();
		});
		return null;
	}

	/** 1A07: key index, key management, account use, PAN, PIN. */
	private byte[] encryptPin(In in) throws Terminal.TerminalError {
		int index = in.u8();
		int manage = in.u8();
		boolean useAccount = in.u8() == 1;
		String pan = new String(in.var1());
		String pin = new String(in.var1());
		byte[][] key;
		try {
			key = pinKey(index, manage, true);
		} catch (Terminal.TerminalError e) {
			return new Out().u8(0x01).var1(null).var1(null).bytes();
		}
		return new Out().u8(0x00).var1(ecb(key[0], pinBlock(pin, useAccount ? pan : null), true)).var1(key[1]).bytes();
	}

	/** 1A08: algorithm, key management, key index, data (2-byte length), initial vector. */
	private byte[] mac(In in) throws Terminal.TerminalError {
		int algorithm = in.u8();
		int manage = in.u8();
		int index = in.u8();
		byte[] data = in.var2();
		byte[] iv = in.var1();
		byte[] key;
		byte[] ksn = null;
		if (manage == 0x01) {
			key = key(MAC, index);
		} else if (manage == 0x02) {
			ksn = nextKsn(index);
			key = ksn == null ? null : KeysDukpt.macKey(dukptKey(index));
		} else {
			throw new Terminal.TerminalError(UNSUPPORTED);
		}
		if (key == null) {
			throw new Terminal.TerminalError(NO_KEY);
		}
		byte[] mac = mac(algorithm, key, iv, data);
		if (mac == null) {
			throw new Terminal.TerminalError(UNSUPPORTED);
		}
		return new Out().var1(mac).var1(ksn).bytes();
	}

	/** 1A09: key index, operation (algorithm nibble, mode nibble), data (2-byte length), initial vector. */
	private byte[] encrypt(In in) throws Terminal.TerminalError {
		int index = in.u8();
		int op = in.u8();
		byte[] data = in.var2();
		byte[] iv = in.var1();
		byte[] key;
		if (op >> 4 == 0) {
			key = key(DATA, index);
		} else if (op >> 4 == 5) {
			key = dukptKey(index);
			key = key == null ? null : KeysDukpt.dataKey(key);
		} else {
			throw new Terminal.TerminalError(UNSUPPORTED);
		}
		if (key == null) {
			throw new Terminal.TerminalError(NO_KEY);
		}
		int mode = op & 0x0F;
		if (mode < 1 || mode > 4 || data.length % 8 != 0) {
			throw new Terminal.TerminalError(UNSUPPORTED);
		}
		byte[] out = mode % 2 == 1 ? cbc(key, iv, data, mode == 1) : ecb(key, data, mode == 2);
		return new Out().var2(out).bytes();
	}

	/** 1A0A: key type, index, data to check with. */
	private byte[] checkKey(In in) {
		int type = in.u8();
		byte[] key = key(type, in.u8());
		byte[] data = in.var1();
		if (key == null) {
			return new Out().u8(0x01).var1(null).bytes();
		}
		return new Out().u8(0x00).var1(data.length > 0 ? ecb(key, data, true) : kcv(key)).bytes();
	}

	/**
	 * 1A0D: scope (00 the main key at the index, 01 all main keys, 02 the working key of the type at
	 * the index, 03 every key), working key type, index. Answers 00 deleted, 01 nothing there.
	 */
	private synchronized byte[] deleteKeys(In in) {
		int scope = in.u8();
		int type = in.u8();
		int index = in.u8();
		boolean found;
		if (scope == 0x00 || scope == 0x02) {
			found = store.remove((scope == 0x00 ? MAIN : type + 1) << 8 | index) != null;
		} else {
			found = false;
			for (Integer k : new ArrayList<Integer>(store.keySet())) {
				if (scope == 0x03 || k >> 8 == MAIN) {
					found |= store.remove(k) != null;
				}
			}
			if (scope == 0x03) {
				found |= !ipeks.isEmpty();
				ipeks.clear();
				ksns.clear();
			}
		}
		return new byte[] { (byte) (found ? 0x00 : 0x01) };
	}

	/**
	 * The answer fields of an encrypted track read (1E02) when no card is presented, from its
	 * request fields (tracks wanted, key index, additional data, algorithm): a DUKPT algorithm (02,
	 * 03) steps the KSN of the key at the index; the answer says no card was read and gives the KSN.
	 */
	public byte[] swipeWithoutCard(byte[] fields) throws Terminal.TerminalError {
		In in = new In(fields);
		in.var1();
		int index = in.u8();
		in.var1();
		byte[] ksn = null;
		if (in.u8() != 0x01 && (ksn = nextKsn(index)) == null) {
			throw new Terminal.TerminalError(NO_KEY);
		}
		return new Out().u8(0x01).var1(null).var1(null).var1(null).var1(null).var1(null).raw(new byte[7])
				.var1(ksn).var1(null).bytes();
	}

	// ---- helpers ----

	/**
	 * The PIN key for key management manage (01 MKSK, 02 DUKPT) at index and the KSN (null unless
	 * DUKPT); with step, the DUKPT KSN is stepped first.
	 */
	private byte[][] pinKey(int index, int manage, boolean step) throws Terminal.TerminalError {
		byte[] key;
		byte[] ksn = null;
		if (manage == 0x01) {
			key = key(PIN, index);
		} else if (manage == 0x02) {
			ksn = step ? nextKsn(index) : currentKsn(index);
			key = ksn == null ? null : KeysDukpt.pinKey(dukptKey(index));
		} else {
			throw new Terminal.TerminalError(UNSUPPORTED);
		}
		if (key == null) {
			throw new Terminal.TerminalError(NO_KEY);
		}
		return new byte[][] { key, ksn };
	}

	private static byte[] decryptUnder(byte[] kek, byte[] data) throws Terminal.TerminalError {
		if (kek == null) {
			throw new Terminal.TerminalError(NO_KEY);
		}
		if (data.length == 0 || data.length % 8 != 0) {
			throw new Terminal.TerminalError(LENGTH_ERROR);
		}
		return ecb(kek, data, false);
	}

	/** Checks a key against the check value sent (over its length) and stores it; answers its check value. */
	private byte[] store(int kind, int index, byte[] key, byte[] check) throws Terminal.TerminalError {
		byte[] kcv = checked(key, check);
		putKey(kind, index, key);
		return kcv;
	}

	private static byte[] checked(byte[] key, byte[] check) throws Terminal.TerminalError {
		if (key.length != 8 && key.length != 16 && key.length != 24) {
			throw new Terminal.TerminalError(LENGTH_ERROR);
		}
		byte[] full = ecb(key, new byte[8], true);
		if (check.length > 8 || !Arrays.equals(check, Arrays.copyOf(full, check.length))) {
			throw new Terminal.TerminalError(KCV_ERROR);
		}
		return Arrays.copyOf(full, 4);
	}

	private static byte[] crypt(String transformation, byte[] key, byte[] iv, byte[] data, boolean encrypt) {
		byte[] k24 = key.length == 8 ? concat(key, concat(key, key))
				: key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key;
		try {
			Cipher c = Cipher.getInstance(transformation);
			int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			if (iv == null) {
				c.init(mode, new SecretKeySpec(k24, "DESede"));
			} else {
				c.init(mode, new SecretKeySpec(k24, "DESede"), new IvParameterSpec(iv));
			}
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] xorBlocks(byte[] data) {
		byte[] r = new byte[8];
		for (int i = 0; i < data.length; i++) {
			r[i % 8] ^= data[i];
		}
		return r;
	}

	private static byte[] last(byte[] data) {
		return Arrays.copyOfRange(data, data.length - 8, data.length);
	}

	static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}

	private static int number(byte[] b) {
		int n = 0;
		for (byte x : b) {
			n = n << 8 | (x & 0xff);
		}
		return n;
	}

	private static String string(byte[] b) {
		try {
			return new String(b, "GBK");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads request fields in order: bytes, 2-byte numbers, fields with a 1- or 2-byte length. */
	static final class In {
		private final byte[] b;
		private int p;

		In(byte[] b) {
			this.b = b;
		}

		int u8() {
			return b[p++] & 0xff;
		}

		int u16() {
			return u8() << 8 | u8();
		}

		byte[] var1() {
			return take(u8());
		}

		byte[] var2() {
			return take(u16());
		}

		private byte[] take(int n) {
			byte[] v = Arrays.copyOfRange(b, p, p + n);
			p += n;
			return v;
		}
	}

	/** Writes answer fields in order; a null field with a length is written empty. */
	static final class Out {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Out u8(int v) {
			out.write(v);
			return this;
		}

		Out raw(byte[] v) {
			out.write(v, 0, v.length);
			return this;
		}

		Out var1(byte[] v) {
			return u8(v == null ? 0 : v.length).raw(v == null ? new byte[0] : v);
		}

		Out var2(byte[] v) {
			return u8(v.length >> 8).u8(v.length).raw(v);
		}

		byte[] bytes() {
			return out.toByteArray();
		}
	}
}
