/*
 * STAND-IN for the printer part of the Android POS's native library, which cannot be had here.
 */
package com.newland.ndk;

/**
 * The built-in printer of the Android POS.
 */
public class Print {

	Print() {
	}

	/** Initialises the printer; 0 is success. */
	public int NDK_PrnModuleInit() {
		return 0;
	}

	/**
	 * Reads the printer status into status[0]; 0 is success. The stand-in has no printer state
	 * and leaves status as it is.
	 */
	public int NDK_PrnGetStatus(int[] status) {
		return 0;
	}
}
