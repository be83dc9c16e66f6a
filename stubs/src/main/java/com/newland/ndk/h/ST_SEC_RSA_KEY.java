/*
 * STAND-IN for the RSA key structure of the Android POS's native library (its C header), which
 * cannot be had here.
 */
package com.newland.ndk.h;

/**
 * An RSA public key handed to the secure chip: its size in bits, exponent and modulus.
 */
public class ST_SEC_RSA_KEY {
	public int usBits;
	public byte[] sExponent;
	public byte[] sModulus;
}
