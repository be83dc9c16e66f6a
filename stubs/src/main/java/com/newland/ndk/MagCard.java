/*
 * STAND-IN for the magnetic card part of the Android POS's native library, which cannot be had
 * here.
 */
package com.newland.ndk;

/**
 * The built-in magnetic card reader of the Android POS.
 */
public class MagCard {

	MagCard() {
	}

	/** Closes the magnetic card reader; 0 is success. */
	public int NDK_MagClose() {
		return 0;
	}
}
