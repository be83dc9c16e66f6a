package com.newland.mtype.module.common.pin;

/**
 * The result of loading a DUKPT initial key: its check value.
 */
public class KSNLoadResult {
	private byte[] checkValue;

	public KSNLoadResult(byte[] checkValue) {
		this.checkValue = checkValue;
	}

	public byte[] getCheckValue() {
		return checkValue;
	}

	/**
	 * The check value can be replaced after construction; the field is not final.
	 */
	public void setCheckValue(byte[] checkValue) {
		this.checkValue = checkValue;
	}
}
