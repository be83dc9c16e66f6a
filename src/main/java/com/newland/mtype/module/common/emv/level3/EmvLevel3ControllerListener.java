package com.newland.mtype.module.common.emv.level3;

import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;

/**
 * Receives the steps of an EMV transaction run by the level-3 flow, which handles the application
 * selection and the amount entry itself: the PIN entry, the online request (the issuer's reply
 * goes to {@link EmvTransController#secondIssuance}) and the end.
 */
public interface EmvLevel3ControllerListener {

	void onRequestPinEntry(EmvTransController controller, EmvTransInfo transInfo) throws Exception;

	/**
	 * Answer with a SecondIssuanceRequest; fields left unset are not packed.
	 */
	void onRequestOnline(EmvTransController controller, EmvTransInfo transInfo) throws Exception;

	/** The end of the transaction; transInfo is null when it ended on an error. */
	void onEmvFinished(boolean isSuccess, EmvTransInfo transInfo) throws Exception;
}
