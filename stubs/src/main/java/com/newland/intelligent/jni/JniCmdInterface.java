/*
 * STAND-IN for the Android POS's native link to its built-in secure chip (JNI, not available
 * here). No chip is attached to it yet: every command answers -1.
 */
package com.newland.intelligent.jni;

public class JniCmdInterface {

	/** Sends a command of the given type to the chip; the answer goes to out and its length to outLen[0]. */
	public int jniMposLibCmd(byte[] cmd, int type, byte[] out, int[] outLen) {
		return -1;
	}

	/** Stops the chip's pending command of the given type. */
	public int jniMposLibCmdCancel(int type) {
		return -1;
	}
}
