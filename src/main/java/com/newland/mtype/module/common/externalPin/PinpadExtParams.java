package com.newland.mtype.module.common.externalPin;

import com.newland.mtype.module.common.pin.AccountInputType;

import java.util.List;

/**
 * Extra settings of a PIN entry on an external pin pad: whether the account number enters the PIN
 * block, the PIN length range, and the prompts the pad shows.
 */
public class PinpadExtParams {
	private final AccountInputType acctInputType;
	private final int inputMinLen;
	private final int inputMaxLen;
	private List<String> tipMSG;

	/**
	 * The lengths are kept as given. Nothing checks that inputMinLen is at most inputMaxLen, so
	 * the caller must.
	 */
	public PinpadExtParams(AccountInputType acctInputType, int inputMinLen, int inputMaxLen) {
		this.acctInputType = acctInputType;
		this.inputMinLen = inputMinLen;
		this.inputMaxLen = inputMaxLen;
	}

	public AccountInputType getAcctInputType() {
		return acctInputType;
	}

	public int getInputMinLen() {
		return inputMinLen;
	}

	public int getInputMaxLen() {
		return inputMaxLen;
	}

	/**
	 * The prompts: entering the PIN, PIN correct, first and second PIN correct (up to four lines,
	 * each may be null).
	 */
	public List<String> getTipMSG() {
		return tipMSG;
	}
}
