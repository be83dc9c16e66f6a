package com.newland.mtype.module.common.pin;

/**
 * What a working key is for, and its cipher (3DES unless the name says SM4 or AES).
 */
public enum WorkingKeyType {
	/**
	 * Three uses, each repeated for the 3DES, SM4 and AES ciphers.
	 */
	PININPUT, MAC, DATAENCRYPT,
	PININPUT_SM4, MAC_SM4, DATAENCRYPT_SM4,
	PININPUT_AES, MAC_AES, DATAENCRYPT_AES
}
