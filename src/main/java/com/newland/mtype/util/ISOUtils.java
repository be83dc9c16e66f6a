package com.newland.mtype.util;

import com.newland.mtypex.tlv.SimpleTLVPackage;
import com.newland.mtype.tlv.TLVPackage;

/**
 * Hex, BCD and integer conversions of the device protocol.
 */
public final class ISOUtils {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private ISOUtils() {
	}

	public static String hexString(byte[] b) {
		// A null array gives null rather than an exception.
		return b == null ? null : hexString(b, 0, b.length);
	}

	public static String hexString(byte[] b, int offset, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++) {
			// High nibble first; the & 0x0f undoes sign extension, so (byte) 0xAB gives "AB".
			sb.append(HEX[(b[i] >> 4) & 0x0f]).append(HEX[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/** Hex text to bytes; an odd-length text is read as if it had a leading 0. */
	public static byte[] hex2byte(String s) {
		if (s.length() % 2 != 0) {
			// Example: "ABC" becomes "0ABC", giving {0x0A, 0xBC}.
			s = "0" + s;
		}
		byte[] d = new byte[s.length() / 2];
		for (int i = 0; i < d.length; i++) {
			d[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return d;
	}

	/** The low {@code len} bytes of v, most significant first when bigEndian. */
	public static byte[] intToBytes(int v, int len, boolean bigEndian) {
		byte[] d = new byte[len];
		for (int i = 0; i < len; i++) {
			int shift = 8 * (bigEndian ? len - 1 - i : i);
			// Java masks shift counts to 5 bits, so without this guard byte 5 onward would repeat
			// v; they are zero instead. intToBytes(0x1234, 2, true) gives {0x12, 0x34}.
			d[i] = shift < 32 ? (byte) (v >>> shift) : 0;
		}
		return d;
	}

	public static int bytesToInt(byte[] b, int offset, int len, boolean bigEndian) {
		int v = 0;
		for (int i = 0; i < len; i++) {
			int x = b[offset + (bigEndian ? i : len - 1 - i)] & 0xff;
			// Past 4 bytes the first ones shift out; 4 bytes with the top bit set give a negative
			// int.
			v = (v << 8) | x;
		}
		return v;
	}

	/** Reads {@code digits} BCD digits; with an odd count the first nibble is skipped when padLeft. */
	public static int bcdToInt(byte[] b, int offset, int digits, boolean padLeft) {
		int v = 0;
		// Example: 3 digits, padLeft, {0x01, 0x23} reads nibbles 1, 2, 3, giving 123.
		int start = (padLeft && digits % 2 != 0) ? 1 : 0;
		for (int i = start; i < digits + start; i++) {
			int x = b[offset + i / 2];
			int nibble = (i % 2 == 0) ? (x >> 4) & 0x0f : x & 0x0f;
			v = v * 10 + nibble;
		}
		return v;
	}

	public static byte[] intToBCD(int v, int digits, boolean padLeft) {
		// padleft never truncates: intToBCD(12345, 4, true) keeps all five digits, giving {0x01,
		// 0x23, 0x45}.
		return str2bcd(padleft(String.valueOf(v), digits, '0'), padLeft);
	}

	/** Packs decimal digits two to a byte; an odd count gets a 0 nibble on the left when padLeft, else on the right. */
	public static byte[] str2bcd(String s, boolean padLeft) {
		if (s.length() % 2 != 0) {
			s = padLeft ? "0" + s : s + "0";
		}
		byte[] d = new byte[s.length() / 2];
		for (int i = 0; i < d.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			d[i] = (byte) ((hi << 4) | lo);
		}
		return d;
	}

	public static String padleft(String s, int len, char pad) {
		StringBuilder sb = new StringBuilder();
		// A string already len long or longer comes back unchanged.
		for (int i = s.length(); i < len; i++) {
			sb.append(pad);
		}
		return sb.append(s).toString();
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static TLVPackage newTlvPackage() {
		return new SimpleTLVPackage();
	}
}
