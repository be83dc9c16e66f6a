/*
 * STAND-IN for the Android POS's native EMV kernel library (JNI, not available here). So far it
 * only reports its version and keeps the debug mode it is given.
 */
package com.newland.emv.jni.service;

public class EmvJNIService {
	private static volatile int debugMode;

	public String jniemvgetVersion() {
		return "stand-in EMV kernel 1.0";
	}

	/** Keeps the kernel's debug level; returns 0 (done). */
	public int jniemvSetDebugMode(int mode) {
		debugMode = mode;
		return 0;
	}
}
