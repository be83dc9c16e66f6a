package com.newland.mtypex.command;

/**
 * An answer of the device to a command.
 */
public interface CommandResponse {

	/** The device's two-character answer code; "00" is success. */
	String getResponseCode();
}
