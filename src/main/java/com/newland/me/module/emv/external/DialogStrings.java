package com.newland.me.module.emv.external;

/**
 * {@link EmvDialogStrings} with the transfer confirmation's buttons under the names the outside
 * card reader's listener uses.
 */
public class DialogStrings extends EmvDialogStrings {

	/** {@link #getTransferPositiveText()}. */
	public String getAcceptText() {
		// Delegates, so overriding the transfer texts changes these names too.
		return getTransferPositiveText();
	}

	/** {@link #getTransferNegativeText()}. */
	public String getRejectText() {
		return getTransferNegativeText();
	}
}
