package com.newland.mtype.module.common.externalPin;

/**
 * Result of a transparent transmission to an external keyboard: its status and the data it
 * answered.
 */
public class ExtTransResult {
	private final int status;
	private final byte[] data;

	/**
	 * data is held as passed, not copied, and nothing stops it from being null.
	 */
	public ExtTransResult(int status, byte[] data) {
		this.status = status;
		this.data = data;
	}

	public int getStatus() {
		return status;
	}

	public byte[] getData() {
		return data;
	}
}
