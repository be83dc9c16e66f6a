package com.newland.me.emv.trans;

import com.newland.mtype.util.ISOUtils;

import java.util.Arrays;

import standin.terminal.CardsChip;
import standin.terminal.Keys;

/**
 * The terminal stand-in's chip card (PAN 6222000000000000018) with what an EMV transaction needs
 * besides: a CVM list asking for the online PIN, the CDOLs, and GENERATE AC, which the stand-in's
 * card does not answer: the cryptogram type asked for, its counter and a 3DES-CBC MAC of the
 * command data and the counter under the card's key.
 */
public class CryptogramCard extends CardsChip {
	public static final String PAN = "6222000000000000018";
	private static final byte[] KEY = ISOUtils.hex2byte("0123456789ABCDEFFEDCBA9876543210");
	private int atc;

	public CryptogramCard(String... aids) {
		super(PAN, "301231", "TEST/CARD", 1, aids);
		put(0x8E, ISOUtils.hex2byte("00000000000000000200"));
		put(0x8C, ISOUtils.hex2byte("9F02069F03069F1A0295055F2A029A039C019F3704"));
		put(0x8D, ISOUtils.hex2byte("8A029F3704"));
	}

	@Override
	public synchronized byte[] exchange(byte[] apdu) {
		if (apdu.length < 5 || (apdu[1] & 0xff) != 0xAE) {
			return super.exchange(apdu);
		}
		byte[] counter = { (byte) (++atc >> 8), (byte) atc };
		String data = ISOUtils.hexString(Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff)));
		return ISOUtils.hex2byte("800B" + String.format("%02X", apdu[2] & 0xC0) + ISOUtils.hexString(counter)
				+ cryptogram(data + ISOUtils.hexString(counter)) + "9000");
	}

	/** The cryptogram of the data (hex). */
	public static String cryptogram(String data) {
		return ISOUtils.hexString(Keys.mac(Keys.MAC_CBC, KEY, null, ISOUtils.hex2byte(data)));
	}
}
