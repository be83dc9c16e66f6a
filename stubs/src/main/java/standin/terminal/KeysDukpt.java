package standin.terminal;

import java.util.Arrays;

/**
 * STAND-IN part of the terminal's key store (see {@link Keys}): DUKPT with 3DES keys as ANSI X9.24
 * describes it. A KSN is 10 bytes, its right 21 bits the transaction counter. The transaction key
 * of a KSN is reached from the initial key (IPEK) directly, one non-reversible key generation per
 * counter bit set; the PIN, MAC and data keys are variants of it.
 */
public final class KeysDukpt {
	private static final byte[] KEY_MASK = hex("C0C0C0C000000000C0C0C0C000000000");
	private static final byte[] PIN_VARIANT = hex("00000000000000FF00000000000000FF");
	private static final byte[] MAC_VARIANT = hex("000000000000FF00000000000000FF00");
	private static final byte[] DATA_VARIANT = hex("0000000000FF00000000000000FF0000");

	private KeysDukpt() {
	}

	/** The transaction counter of a KSN (its right 21 bits). */
	public static int counter(byte[] ksn) {
		return ((ksn[7] & 0x1F) << 16) | ((ksn[8] & 0xff) << 8) | (ksn[9] & 0xff);
	}

	/**
	 * The KSN that follows ksn: the counter is stepped, skipping values with more than 10 bits set
	 * (the standard's limit). Null when the counter is used up.
	 */
	public static byte[] next(byte[] ksn) {
		int c = counter(ksn);
		do {
			c++;
		} while (Integer.bitCount(c) > 10);
		if (c >= 1 << 21) {
			return null;
		}
		byte[] n = ksn.clone();
		n[7] = (byte) ((n[7] & 0xE0) | (c >> 16));
		n[8] = (byte) (c >> 8);
		n[9] = (byte) c;
		return n;
	}

	/** The transaction key (16 bytes) of ksn (10 bytes), derived from the IPEK (16 bytes). */
	public static byte[] transactionKey(byte[] ipek, byte[] ksn) {
		byte[] key = ipek.clone();
		byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
		int counter = counter(ksn);
		reg[5] &= 0xE0;
		reg[6] = 0;
		reg[7] = 0;
		for (int bit = 1 << 20; bit != 0; bit >>>= 1) {
			if ((counter & bit) != 0) {
				reg[5] |= bit >>> 16;
				reg[6] |= bit >>> 8;
				reg[7] |= bit;
				key = generate(key, reg);
			}
		}
		return key;
	}

	/** The PIN encryption key of a transaction key. */
	public static byte[] pinKey(byte[] transactionKey) {
		return Keys.xor(transactionKey, PIN_VARIANT);
	}

	/** The MAC key (request) of a transaction key. */
	public static byte[] macKey(byte[] transactionKey) {
		return Keys.xor(transactionKey, MAC_VARIANT);
	}

	/** The data encryption key of a transaction key: the data variant, each half encrypted under the variant. */
	public static byte[] dataKey(byte[] transactionKey) {
		byte[] v = Keys.xor(transactionKey, DATA_VARIANT);
		return Keys.ecb(v, v, true);
	}

	/** The non-reversible key generation process: the key for the KSN register reg (8 bytes). */
	private static byte[] generate(byte[] key, byte[] reg) {
		byte[] right = half(key, 1);
		byte[] cr2 = Keys.xor(Keys.ecb(half(key, 0), Keys.xor(reg, right), true), right);
		byte[] masked = Keys.xor(key, KEY_MASK);
		right = half(masked, 1);
		byte[] cr1 = Keys.xor(Keys.ecb(half(masked, 0), Keys.xor(reg, right), true), right);
		return Keys.concat(cr1, cr2);
	}

	private static byte[] half(byte[] key, int which) {
		return Arrays.copyOfRange(key, which * 8, which * 8 + 8);
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
