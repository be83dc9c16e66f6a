package com.newland.mtype.module.common.pin;

/**
 * The outcome of loading a public key.
 */
public enum LoadPKResultCode {
	/**
	 * No other outcome exists; a switch on this needs only two cases.
	 */
	SUCCESS, FAILED
}
