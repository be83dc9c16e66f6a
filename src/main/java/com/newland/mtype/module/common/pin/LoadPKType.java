package com.newland.mtype.module.common.pin;

/**
 * The kind of public key loaded into the terminal.
 */
public enum LoadPKType {
	/** an RSA public key: modulus and exponent */
	RSA
}
