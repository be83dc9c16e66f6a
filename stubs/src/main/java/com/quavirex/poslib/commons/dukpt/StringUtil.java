/*
 * STAND-IN for the string helpers of the application's POS library (outside code, not available
 * here).
 */
package com.quavirex.poslib.commons.dukpt;

/**
 * String helpers.
 */
public final class StringUtil {
	private StringUtil() {
	}

	/** The bytes in upper-case hex, two digits each. */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
					.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
		}
		return sb.toString();
	}
}
