package com.newland.mtype.module.common.emv.level2;

/**
 * The kind of the cardholder's certificate the card asks the terminal to check.
 */
public enum EmvCardholderCertType {
	/**
	 * Ordinals follow this order; moving a constant changes its ordinal.
	 */
	CITIZEN_IDCARD, MILITARY_IDCARD, PASSPORT, ENTRY_PERMIT, TEMPORARY_CITIZEN_IDCARD, OTHERS
}
