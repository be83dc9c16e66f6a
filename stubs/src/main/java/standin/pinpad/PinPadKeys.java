/*
 * STAND-IN for the key computations inside the external pin pad, which cannot be had here:
 * 3DES, check values, MACs and ISO 9564 format 0 PIN blocks, with javax.crypto.
 */
package standin.pinpad;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The pad's cryptography on clear keys (8-, 16- or 24-byte DES/3DES keys).
 */
public final class PinPadKeys {
	/** MAC algorithm codes of the pad: X9.9, X9.19, ECB (UnionPay), 9606. */
	public static final int MAC_X99 = 0, MAC_X919 = 1, MAC_ECB = 2, MAC_9606 = 3;

	private PinPadKeys() {
	}

	/** 3DES (DES for an 8-byte key) on whole 8-byte blocks; iv null for ECB, else CBC. */
	public static byte[] crypt(byte[] key, byte[] iv, byte[] data, boolean encrypt) {
		byte[] k = key.length == 8 ? concat(key, concat(key, key)) : key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key;
		try {
			Cipher c = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
			int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			if (iv == null) {
				c.init(mode, new SecretKeySpec(k, "DESede"));
			} else {
				c.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
			}
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The check value of a key: the first 3 bytes of the key encrypting a zero block. */
	public static byte[] kcv(byte[] key) {
		return Arrays.copyOf(crypt(key, null, new byte[8], true), 3);
	}

	/**
	 * The MAC of data padded with 00 to whole blocks: X9.9 DES-CBC under the key's left half, the
	 * last block; X9.19 that block decrypted with the right half and encrypted with the left; ECB
	 * the XOR of all blocks as 16 hex characters, the first 8 encrypted, XORed with the last 8,
	 * encrypted, the first 8 hex characters of that (ASCII); 9606 the XOR of all blocks encrypted.
	 * Null for another algorithm.
	 */
	public static byte[] mac(int algorithm, byte[] key, byte[] data) {
		byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		byte[] left = Arrays.copyOf(key, 8);
		byte[] x = new byte[8];
		for (int i = 0; i < padded.length; i++) {
			x[i % 8] ^= padded[i];
		}
		switch (algorithm) {
		case MAC_X99:
			return last(crypt(left, new byte[8], padded, true));
		case MAC_X919:
			byte[] r = crypt(Arrays.copyOfRange(key, 8, 16), null, last(crypt(left, new byte[8], padded, true)), false);
			return crypt(left, null, r, true);
		case MAC_ECB:
			byte[] h = hex(x).getBytes();
			byte[] e = crypt(key, null, xor(crypt(key, null, Arrays.copyOf(h, 8), true), Arrays.copyOfRange(h, 8, 16)), true);
			return hex(e).substring(0, 8).getBytes();
		case MAC_9606:
			return crypt(key, null, x, true);
		default:
			return null;
		}
	}

	/**
	 * The clear ISO 9564 format 0 PIN block: 0, the PIN length, the digits, F fill, XORed with 0000
	 * and the 12 PAN digits before the check digit.
	 */
	public static byte[] pinBlock(String pin, String pan) {
		String p = (String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
		String digits = "000000000000" + pan.substring(0, Math.max(pan.length() - 1, 0));
		return xor(unhex(p), unhex("0000" + digits.substring(digits.length() - 12)));
	}

	/** Bytes written as the pad's ASCII nibbles: each half byte one character 'A' (0) to 'P' (15). */
	public static byte[] toNibbles(byte[] b) {
		byte[] r = new byte[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			r[2 * i] = (byte) ('A' + ((b[i] >> 4) & 0x0F));
			r[2 * i + 1] = (byte) ('A' + (b[i] & 0x0F));
		}
		return r;
	}

	/** The bytes of the pad's ASCII nibbles (see {@link #toNibbles(byte[])}). */
	public static byte[] fromNibbles(byte[] a, int off, int len) {
		byte[] r = new byte[len / 2];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) (((a[off + 2 * i] - 'A') << 4) | ((a[off + 2 * i + 1] - 'A') & 0x0F));
		}
		return r;
	}

	public static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x & 0xFF));
		}
		return s.toString();
	}

	public static byte[] unhex(String s) {
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return r;
	}

	private static byte[] last(byte[] data) {
		return Arrays.copyOfRange(data, data.length - 8, data.length);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
