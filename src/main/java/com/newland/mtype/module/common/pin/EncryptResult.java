package com.newland.mtype.module.common.pin;

/**
 * The result of a data encryption.
 */
public class EncryptResult {
	private final byte[] encryptData;

	/**
	 * The array is stored as passed, not copied, and may be null.
	 */
	public EncryptResult(byte[] encryptData) {
		this.encryptData = encryptData;
	}

	public byte[] getEncryptData() {
		return encryptData;
	}
}
