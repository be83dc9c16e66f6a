package com.newland.mtype.module.common.emv.level2;

import com.newland.mtype.module.common.emv.EmvTransController;

/**
 * Receives the card-reader steps of an EMV transaction that runs on a card reader outside the
 * terminal: when {@link #isExtCardReaderInterceptor()} is true, the kernel powers the card on and
 * off and exchanges its APDUs through this listener. Card types: 0 contact, 1 contactless.
 */
public interface EmvExtCardReaderListener extends EmvLevel2ControllerExtListener {

	/**
	 * Answering true makes the three callbacks below the card's only path, so each one must really
	 * power the card or carry the APDU.
	 */
	boolean isExtCardReaderInterceptor();

	/** Powers the card on; true when done. */
	boolean onRequestPowerOn(int cardType);

	/** Sends the APDU to the card; the answer goes to {@link EmvTransController#sendIccResult}. */
	void onRequestIccComm(EmvTransController controller, int cardType, byte[] apdu);

	/** Powers the card off; true when done. */
	boolean onRequestPowerOff(int cardType);
}
