/*
 * STAND-IN for the Android POS's native library (its secure chip, printer and magnetic card
 * reader), which cannot be had here. Only the members the SDK calls are present.
 */
package com.newland.ndk;

/**
 * The entry to the native library: one instance, handing out its parts.
 */
public class NdkApiManager {
	private static final NdkApiManager INSTANCE = new NdkApiManager();

	private final SecN secN = new SecN();
	private final Print print = new Print();
	private final MagCard magCard = new MagCard();

	private NdkApiManager() {
	}

	public static NdkApiManager getNdkApiManager() {
		return INSTANCE;
	}

	/** The secure chip. */
	public SecN getSecN() {
		return secN;
	}

	/** The built-in printer. */
	public Print getPrint() {
		return print;
	}

	/** The built-in magnetic card reader. */
	public MagCard getMagCard() {
		return magCard;
	}
}
