/*
 * STAND-IN for the native EMV kernel's public key for an enciphered PIN (see
 * emv_oper.emv_get_pinentry).
 */
package com.newland.emv.jni.type;

public class publickey {
	public byte[] pk_modulus;
	public int pk_mod_len;
	public byte[] pk_exponent;
}
