package com.newland.mtype.module.common.pin;

/**
 * Direction and block mode of a data encryption with a working key.
 */
public enum EncryptType {
	/**
	 * Each constant pairs a direction, encrypt or decrypt, with a block mode.
	 */
	ENCRYPT_ECB, ENCRYPT_CBC, DECRYPT_ECB, DECRYPT_CBC
}
