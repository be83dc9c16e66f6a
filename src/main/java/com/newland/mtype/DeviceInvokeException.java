package com.newland.mtype;

/**
 * A call on the device that failed; the device's answer code is kept where there is one.
 */
public class DeviceInvokeException extends DeviceRTException {
	private static final long serialVersionUID = 1L;

	private String responseCode;

	/**
	 * Forms without a response code leave getResponseCode null.
	 */
	public DeviceInvokeException(String msg) {
		super(-103, msg);
	}

	public DeviceInvokeException(String msg, Throwable cause) {
		super(-103, msg, cause);
	}

	/**
	 * The code comes first here. The message gets it appended: ("05", "refused") gives "refused
	 * (response code 05)".
	 */
	public DeviceInvokeException(String responseCode, String msg) {
		super(-103, msg + " (response code " + responseCode + ")");
		this.responseCode = responseCode;
	}

	public String getResponseCode() {
		return responseCode;
	}
}
