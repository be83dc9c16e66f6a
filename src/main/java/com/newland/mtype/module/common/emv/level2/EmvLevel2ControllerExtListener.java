package com.newland.mtype.module.common.emv.level2;

import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;

/**
 * Receives the steps of an EMV transaction run by the level-2 kernel on the terminal, including
 * the amount entry, and may take over the kernel's own prompts: for each prompt, when its
 * interceptor answers true the kernel asks this listener instead of showing its dialog.
 */
public interface EmvLevel2ControllerExtListener extends EmvControllerListener {

	/** The kernel asks for the amount; the answer goes to {@link EmvTransController#sendAmtInputResult}. */
	@Override
	void onRequestAmountEntry(EmvTransController controller, EmvTransInfo transInfo);

	/** Not reported by the level-2 kernel. */
	@Override
	default void onRequestEmvAidFinished(boolean isSuccess, EmvTransInfo transInfo) throws Exception {
	}

	/**
	 * Each isXInterceptor pairs with the method below it. False leaves that prompt to the kernel's
	 * own dialog, and the method is not asked.
	 */
	boolean isAccountTypeSelectInterceptor();

	/** The account type: 1 to 4 (default, savings, cheque/debit, credit), or -1. */
	int accTypeSelect();

	boolean isCardHolderCertConfirmInterceptor();

	/** Whether the cardholder's certificate is confirmed. */
	boolean cardHolderCertConfirm(EmvCardholderCertType certType, String certNo);

	boolean isEcSwitchInterceptor();

	/** Whether to switch to electronic cash: 1 yes, 0 no. */
	int ecSwitch();

	/**
	 * Each call must advance the counter; returning the same value twice repeats a sequence
	 * number.
	 */
	boolean isTransferSequenceGenerateInterceptor();

	/** The next transaction sequence counter. */
	int incTsc();

	/**
	 * Return 1 only when the user confirmed; any other result is read as not confirmed.
	 */
	boolean isLCDMsgInterceptor();

	/** Shows a message of the kernel: 1 confirmed, 0 not. */
	int lcdMsg(String title, String message, boolean needConfirm, int timeout);

	/**
	 * languages holds languageCount two-byte codes, so its length is twice languageCount; return
	 * one of them.
	 */
	boolean isLanguageselectInterceptor();

	/** The language chosen among the card's (two bytes each): its two-byte code. */
	byte[] languageSelect(byte[] languages, int languageCount);
}
