package com.newland.mtype.module.common.pin;

/**
 * A MAC and, for DUKPT keys, the KSN it was computed under.
 */
public class MacResult {
	private final byte[] mac;
	private final byte[] ksn;

	/**
	 * Both arrays are kept as passed; neither is copied or checked.
	 */
	public MacResult(byte[] mac, byte[] ksn) {
		this.mac = mac;
		this.ksn = ksn;
	}

	public byte[] getMac() {
		return mac;
	}

	public byte[] getKsn() {
		return ksn;
	}
}
