package com.newland.mtype;

/**
 * The device gave no answer within the time allowed.
 */
public class ProcessTimeoutException extends DeviceRTException {
	private static final long serialVersionUID = 1L;

	public ProcessTimeoutException(String msg) {
		// Code -102 tells a timeout apart from the -103 of a device error.
		super(-102, msg);
	}
}
