/*
 * Pairs a block mode with a cipher family as an immutable value, fixed once by the constructor and
 * returned unchanged by the getters.
 */
package com.newland.mtype.module.common.pin;

/**
 * A cipher and its block mode.
 */
public class EncryptAlgorithm {

	public enum KeyMode {
		ECB, CBC
	}

	public enum ManufacturerAlgorithm {
		STANDARD, DUKPT, SM4, AES, HANYIN, DOUBLE_DISPERSE, UMS
	}

	private final KeyMode keyMode;
	private final ManufacturerAlgorithm algorithm;

	/**
	 * Neither argument is checked, so a null is kept as given.
	 */
	public EncryptAlgorithm(KeyMode keyMode, ManufacturerAlgorithm algorithm) {
		this.keyMode = keyMode;
		this.algorithm = algorithm;
	}

	public KeyMode getKeyMode() {
		return keyMode;
	}

	public ManufacturerAlgorithm getAlgorithm() {
		return algorithm;
	}
}
