/*
 * STAND-IN for the card data of the application's POS library (outside code, not available here):
 * what the terminal read from the card for the host's authorization.
 */
package com.quavirex.poslib.commons.emv;

/**
 * A card read in an EMV transaction: cardholder name, track 2 equivalent data (hex), ICC data
 * (hex TLV) and the online PIN, if one was entered.
 */
public class EmvCard {
	private final String cardholderName;
	private final String track2;
	private final String iccData;
	private final PinInfo pinInfo;

	public EmvCard(String cardholderName, String track2, String iccData, PinInfo pinInfo) {
		this.cardholderName = cardholderName;
		this.track2 = track2;
		this.iccData = iccData;
		this.pinInfo = pinInfo;
	}

	public String getCardholderName() {
		return cardholderName;
	}

	public String getTrack2() {
		return track2;
	}

	public String getIccData() {
		return iccData;
	}

	public PinInfo getPinInfo() {
		return pinInfo;
	}

	/** The online PIN: the PIN block, the KSN (DUKPT), the PIN key and a flag of the library. */
	public static class PinInfo {
		private final byte[] pinBlock;

		public PinInfo(byte[] pinBlock, byte[] ksn, byte[] pinKey, boolean flag) {
			this.pinBlock = pinBlock;
		}

		public byte[] getPinBlock() {
			return pinBlock;
		}
	}
}
