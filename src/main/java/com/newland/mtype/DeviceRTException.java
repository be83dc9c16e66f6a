package com.newland.mtype;

/**
 * A failure reported by the device or the link, with its code (-103: the device answered with an
 * error code).
 */
public class DeviceRTException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Subclasses fix the value: -102 for a timeout, -103 for a device error code.
	 */
	public int code;

	public DeviceRTException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public DeviceRTException(int code, String msg, Throwable cause) {
		super(msg, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
