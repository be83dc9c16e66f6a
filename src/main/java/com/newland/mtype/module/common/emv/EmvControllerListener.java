package com.newland.mtype.module.common.emv;

/**
 * Receives the steps of an EMV transaction that need the application, and its end.
 */
public interface EmvControllerListener {

	/** Several applications match: the candidates are in {@link EmvTransInfo#getMultiAppSelectValue()}. */
	void onRequestSelectApplication(EmvTransController controller, EmvTransInfo transInfo) throws Exception;

	/**
	 * Same signature as the other prompt callbacks; the controller is the one to answer through.
	 */
	void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo transInfo) throws Exception;

	void onRequestPinEntry(EmvTransController controller, EmvTransInfo transInfo) throws Exception;

	/** The card asks for online authorisation; the host's reply goes to secondIssuance. */
	void onRequestOnline(EmvTransController controller, EmvTransInfo transInfo) throws Exception;

	/**
	 * isSuccess tells how the transaction ended; transInfo holds the data answered.
	 */
	void onEmvFinished(boolean isSuccess, EmvTransInfo transInfo) throws Exception;

	void onFallback(EmvTransInfo transInfo) throws Exception;

	/**
	 * Unlike the other callbacks, this one declares no checked exception, so an implementation
	 * must handle its own failures.
	 */
	void onError(EmvTransController controller, Exception e);

	/**
	 * Level-2 listeners get an empty default for this callback.
	 */
	void onRequestEmvAidFinished(boolean isSuccess, EmvTransInfo transInfo) throws Exception;

	/**
	 * The kernel on the terminal asks for the amount; the answer goes to
	 * {@link EmvTransController#sendAmtInputResult}. Left unanswered here.
	 */
	default void onRequestAmountEntry(EmvTransController controller, EmvTransInfo transInfo) throws Exception {
	}
}
