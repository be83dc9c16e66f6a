/*
 * STAND-IN for the secure-chip part of the Android POS's native library, which cannot be had
 * here. No secure chip is attached: its calls throw UnsupportedOperationException.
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
	 * chip. No secure chip is attached, so it always throws.
	 */
	public MacOutput NAPI_SecGenerateMAC(int keyType, int keyIndex, byte[] data, byte[] iv, byte[] ext) {
		throw new UnsupportedOperationException("no secure chip attached");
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
