package com.newland.mtype.module.common.pin;

/**
 * Whether a key is present in the terminal's key store, and its check value.
 */
public class CheckKeyResult {
	private final boolean existence;
	private final byte[] checkValue;

	public CheckKeyResult(boolean existence, byte[] checkValue) {
		this.existence = existence;
		// The array is kept as passed, not copied; later changes to it show here.
		this.checkValue = checkValue;
	}

	public boolean isExistence() {
		return existence;
	}

	public byte[] getCheckValue() {
		return checkValue;
	}
}
