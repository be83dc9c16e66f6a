package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;
import java.util.Set;

/**
 * Drives one EMV transaction. Amounts are BigDecimal, and the tag sets passed to the get methods
 * choose which data comes back.
 */
public interface EmvTransController {

	void getEmvAID(int encryptFlag, int emvMode, BigDecimal cashbackAmount,
				   BigDecimal dueAmount,boolean isWithCheckCard);

	void startEmv(int encryptFlag, int emvMode,BigDecimal transAmount, boolean checkCard);

	/**
	 * 启动EMV流程
	 * @param cashbackAmount
	 * @param dueAmount
	 * @param isWithCheckCard
	 */
	void startEmv( BigDecimal cashbackAmount,
				   BigDecimal dueAmount, boolean isWithCheckCard);
	void startEmv(int encryptFlag, int emvMode,
				  BigDecimal cashbackAmount, BigDecimal dueAmount,boolean isWithCheckCard);
	
	EmvTransInfo getTransferInfo(Set<Integer> tags);
	
	EmvCardInfo getCardInfo(Set<Integer> tags);

	void selectApplication(byte[] label);

	void sendPinInputResult(int errorCode, byte[] pinBlock);

	void transferConfirm(boolean confirm);
	
	EmvTransInfo secondIssuance(SecondIssuanceRequest secondIssuanceRequest);
	
	/**
	 * The boolean overload below decides whether cancelling may trigger FALLBACK.
	 */
	void cancelEmv();

	/**
	 * 取消EMV流程
	 *
	 * @param allowFallBack true 允许中断，触发FALLBACK
	 *                      false 不允许中断
	 */
	void cancelEmv(boolean allowFallBack);

	/** The amount asked for by onRequestAmountEntry (null: none entered). */
	default void sendAmtInputResult(BigDecimal amount) {
		throw new UnsupportedOperationException("this controller does not ask for the amount");
	}

	/** The card's answer to an APDU sent through an outside card reader. */
	default void sendIccResult(byte[] response) {
		throw new UnsupportedOperationException("this controller does not use an outside card reader");
	}
}
