package com.newland.mtype.module.common.pin;

/**
 * An encrypted PIN block and, for DUKPT keys, the KSN it was encrypted under.
 */
public class PinInputResult {
	private final byte[] pinBlock;
	private final byte[] ksn;

	/**
	 * Both arrays are stored as passed, without copying or a null check.
	 */
	public PinInputResult(byte[] pinBlock, byte[] ksn) {
		this.pinBlock = pinBlock;
		this.ksn = ksn;
	}

	public byte[] getPinBlock() {
		return pinBlock;
	}

	public byte[] getKsn() {
		return ksn;
	}
}
