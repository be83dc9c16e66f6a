package com.newland.mtype.module.common.pin;

/**
 * A kind of key in the terminal's key store (3DES unless the name says AES or SM4).
 */
public enum KeyType {
	/**
	 * Each cipher has the same four roles: main, PIN, MAC and track.
	 */
	MAIN_KEY, PIN_KEY, MAC_KEY, TRACK_KEY,
	MAIN_KEY_AES, PIN_KEY_AES, MAC_KEY_AES, TRACK_KEY_AES,
	MAIN_KEY_SM4, PIN_KEY_SM4, MAC_KEY_SM4, TRACK_KEY_SM4
}
