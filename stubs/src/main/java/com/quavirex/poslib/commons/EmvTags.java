/*
 * STAND-IN for the EMV tag lists of the application's POS library (outside code, not available
 * here): the tags of the ICC data its payment host takes.
 */
package com.quavirex.poslib.commons;

import java.util.Arrays;
import java.util.List;

/**
 * Lists of EMV tags.
 */
public final class EmvTags {
	private EmvTags() {
	}

	/**
	 * The tags (hex) of the ICC data (ISO 8583 field 55) of an authorization request, in their
	 * order: cryptogram, cryptogram information, issuer application data, unpredictable number,
	 * ATC, TVR, date, type, amount, currency, AIP, terminal country, CVM results, terminal
	 * capabilities, terminal type, other amount, DF name, application version, PAN sequence number.
	 */
	public static List<String> getNibssTags() {
		return Arrays.asList("9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02", "5F2A", "82", "9F1A",
				"9F34", "9F33", "9F35", "9F03", "84", "9F09", "5F34");
	}
}
