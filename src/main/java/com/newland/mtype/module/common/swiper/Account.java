package com.newland.mtype.module.common.swiper;

/**
 * The card account read from a magnetic stripe.
 */
public class Account {
	private final String acctNo;

	/**
	 * The account number is kept as given, untrimmed and unchecked.
	 */
	public Account(String acctNo) {
		this.acctNo = acctNo;
	}

	/** The account number (PAN). */
	public String getAcctNo() {
		return acctNo;
	}
}
