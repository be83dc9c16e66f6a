package com.newland.mtype.module.common.security;

import com.newland.mtype.DeviceInfo;
import com.newland.mtype.Module;

/**
 * The security module of an Android POS's built-in secure chip: the device's identity and
 * authentication, its key sound and the IM81 confirmation.
 */
public interface K21SecurityModule extends Module {

	DeviceInfo getDeviceInfo();

	DeviceInfo getDeviceInfoByAudio();

	byte[] getSecurityRandom();

	String deviceIdentify(CertifiedModel certifiedModel, byte[] serverRandom);

	void serverIdentify(CertifiedModel certifiedModel, byte[] signatureData);

	/**
	 * Declares the unchecked UnsupportedOperationException, so callers are not forced to catch it;
	 * an implementation may refuse this update.
	 */
	void updateIdentifySecurity(CertifiedModel certifiedModel, byte[] deviceCertifiedKeys)
			throws UnsupportedOperationException;

	/**
	 * As above: the declared exception is unchecked and need not be caught.
	 */
	void updateDeviceInfo(byte[] deviceCertifiedKeys) throws UnsupportedOperationException;

	void updateTrackPublicKey(byte[] data);

	void updatePinPublicKey(byte[] data);

	void setCSN(String csn);

	/**
	 * keytype and keyindex are plain ints; no enum here limits their range.
	 */
	AuthenticationResult bidirectionalAuthentication(AuthenticationType authenticationType,
			AuthDataMode authDataMode, int keytype, int keyindex, byte[] inData, byte[] outData, byte[] extraData);

	AuthenticationResult generateAsymmetricData(int keyType, int keyIndex, int keyLength);

	/** The terminal's keys stop sounding when pressed. */
	void turnoffKeySound();

	/** The terminal's keys sound when pressed. */
	void turnOnKeySound();

	/** Sends the IM81 confirmation to the chip. */
	void confirmForIM81();

	/** The POS's TUSN, or its serial number where the POS has no TUSN. */
	String getPosTusn();
}
