/*
 * Formats bytes as space-separated, two-digit uppercase hex pairs for logging.
 */
package com.newland.mtype.util;

/**
 * Bytes as text for the log.
 */
public final class Dump {
	private Dump() {
	}

	public static String getHexDump(byte[] b) {
		if (b == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			// Each byte becomes two hex digits, so {0x1F, 0xA0} gives "1F A0".
			sb.append(ISOUtils.hexString(b, i, 1));
		}
		return sb.toString();
	}
}
