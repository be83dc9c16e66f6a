/*
 * STAND-IN for the secure-chip part of the Android POS's native library, which cannot be had
 * here. No secure chip is attached: its calls give no result (null), as the native library does
 * when the chip cannot compute.
 */
package com.newland.ndk;

/**
 * The secure chip of the Android POS.
 */
public class SecN {

	SecN() {
	}

	/**
	 * Computes a MAC over data with the key of the given type at the given index in the secure
	 * chip; null when the chip cannot compute it. No secure chip is attached, so it is always null.
	 */
	public MacOutput NAPI_SecGenerateMAC(int keyType, int keyIndex, byte[] data, byte[] iv, byte[] ext) {
		return null;
	}

	/**
	 * Turns a PIN block an external pin pad encrypted under a session key into the chip's own
	 * (offline) PIN block, written to out; 0 on success. No secure chip is attached, so it always
	 * fails (-1).
	 */
	public int NDK_SecVerifyPIN(byte keyIndex, byte algorithm, int encryptedKeyLen, byte[] encryptedKey, byte[] pan,
			int pinBlockLen, byte[] pinBlock, com.newland.ndk.h.ST_SEC_RSA_KEY rsaKey, byte[] out, byte pinType) {
		return -1;
	}

	/** A MAC computed by the secure chip, and the KSN it used (DUKPT keys). */
	public static class MacOutput {
		private final byte[] data;
		private final byte[] ksn;

		public MacOutput(byte[] data, byte[] ksn) {
			this.data = data;
			this.ksn = ksn;
		}

		public byte[] getData() {
			return data;
		}

		public byte[] getKsn() {
			return ksn;
		}
	}
}
